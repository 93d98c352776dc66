// Runs the node stand-in (NodeStandIn) on its own: Main PORT PASSWORD. Prints what the phone sends;
// each line typed on stdin is sent to the signed-in phones as a URL to open.
package com.ralvetix.stubs.node

fun main(args: Array<String>) {
    val node = NodeStandIn(args.getOrElse(1) { "" }).apply { onEvent = ::println }.start(args[0].toInt())
    println("node stand-in on http://127.0.0.1:${node.port}")
    println("bump session cookie: ${node.bump.sessionCookie}")
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach { node.openUrl(it.trim()) }
}
