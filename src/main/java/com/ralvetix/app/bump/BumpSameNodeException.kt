/*
 * Argument error with a fixed message saying both phones share one node.
 */
package com.ralvetix.app.bump

class BumpSameNodeException : IllegalArgumentException(
    "Both phones are connected to the same node. Choose a different node on one phone."
)
