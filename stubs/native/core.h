/*
 * Stand-in for the native library archy_fips_core (libarchy_fips_core.so), which cannot be had.
 * A small working replacement built by stubs/native/build.sh (see stubs/native/README.md).
 * This header: helpers shared by backup.c, nostr.c and fips.c (keys, encodings, JNI strings).
 */
#ifndef ARCHY_FIPS_CORE_H
#define ARCHY_FIPS_CORE_H

#include <jni.h>
#include <stddef.h>
#include <cjson/cJSON.h>
#include <secp256k1.h>
#include <secp256k1_extrakeys.h>

/* One process-wide secp256k1 context. */
const secp256k1_context *secp(void);

/* Java string -> malloc'd UTF-8 (surrogate pairs joined; NULL stays NULL). */
char *utf8_of(JNIEnv *env, jstring s);
/* UTF-8 -> Java string (invalid sequences become U+FFFD). */
jstring jstring_of(JNIEnv *env, const char *utf8);
/* {"error": msg} */
jstring answer_error(JNIEnv *env, const char *msg);
/* Prints and frees obj. */
jstring answer_json(JNIEnv *env, cJSON *obj);

void hex_encode(const unsigned char *in, size_t n, char *out /* 2n+1 */);
/* Exactly n bytes from 2n hex digits; 1 on success. */
int hex_decode(const char *hex, unsigned char *out, size_t n);
/* NIP-19 bech32 of a 32-byte key under hrp ("npub", "nsec"); out holds 100 bytes. */
void bech32_key(const char *hrp, const unsigned char key[32], char *out);
/* 1 when s is a bech32 string under hrp carrying exactly 32 bytes. */
int bech32_key_decode(const char *hrp, const char *s, unsigned char out[32]);

char *base64_encode(const unsigned char *in, size_t n);                 /* malloc'd */
unsigned char *base64_decode(const char *in, size_t *n);                /* malloc'd, NULL if bad */
int random_bytes(unsigned char *out, size_t n);                         /* 1 on success */

/* A secret key given as 64 hex digits or as an nsec; 1 when valid. */
int parse_secret(const char *s, unsigned char sec[32]);
/* A fresh random secret key. */
int new_secret(unsigned char sec[32]);
/* x-only public key of sec. */
int xonly_pubkey(const unsigned char sec[32], unsigned char pub[32]);

#endif
