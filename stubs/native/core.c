/*
 * Stand-in for the native library archy_fips_core (libarchy_fips_core.so), which cannot be had.
 * A small working replacement built by stubs/native/build.sh (see stubs/native/README.md).
 * This file: the helpers declared in core.h.
 */
#include "core.h"

#include <ctype.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

static secp256k1_context *ctx;
static pthread_once_t ctx_once = PTHREAD_ONCE_INIT;

static void ctx_init(void) {
    unsigned char seed[32];
    ctx = secp256k1_context_create(SECP256K1_CONTEXT_NONE);
    if (random_bytes(seed, sizeof seed) && secp256k1_context_randomize(ctx, seed)) { /* blinded */ }
}

const secp256k1_context *secp(void) {
    pthread_once(&ctx_once, ctx_init);
    return ctx;
}

char *utf8_of(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (u == NULL) return NULL;
    unsigned char *out = malloc((size_t)n * 3 + 1), *p = out;
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00u);
        } else if (c >= 0xD800 && c < 0xE000) {
            c = 0xFFFD;
        }
        if (c < 0x80) {
            *p++ = (unsigned char)c;
        } else if (c < 0x800) {
            *p++ = 0xC0 | (c >> 6);
            *p++ = 0x80 | (c & 0x3F);
        } else if (c < 0x10000) {
            *p++ = 0xE0 | (c >> 12);
            *p++ = 0x80 | ((c >> 6) & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        } else {
            *p++ = 0xF0 | (c >> 18);
            *p++ = 0x80 | ((c >> 12) & 0x3F);
            *p++ = 0x80 | ((c >> 6) & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, s, u);
    return (char *)out;
}

jstring jstring_of(JNIEnv *env, const char *s) {
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *)s, *e = p + n;
    while (p < e) {
        uint32_t c = *p;
        int len = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 0;
        int ok = len > 0 && p + len <= e;
        if (ok && len > 1) {
            c &= 0x7Fu >> len;
            for (int i = 1; i < len; i++) {
                if ((p[i] & 0xC0) != 0x80) ok = 0;
                c = (c << 6) | (p[i] & 0x3F);
            }
            uint32_t min = len == 2 ? 0x80 : len == 3 ? 0x800 : 0x10000;
            if (c < min || c > 0x10FFFF || (c >= 0xD800 && c < 0xE000)) ok = 0;
        }
        if (!ok) {
            u[k++] = 0xFFFD;
            p++;
        } else if (c >= 0x10000) {
            u[k++] = (jchar)(0xD800 + ((c - 0x10000) >> 10));
            u[k++] = (jchar)(0xDC00 + ((c - 0x10000) & 0x3FF));
            p += len;
        } else {
            u[k++] = (jchar)c;
            p += len;
        }
    }
    jstring out = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return out;
}

jstring answer_json(JNIEnv *env, cJSON *obj) {
    char *text = cJSON_PrintUnformatted(obj);
    cJSON_Delete(obj);
    if (text == NULL) return jstring_of(env, "{\"error\":\"out of memory\"}");
    jstring out = jstring_of(env, text);
    cJSON_free(text);
    return out;
}

jstring answer_error(JNIEnv *env, const char *msg) {
    cJSON *obj = cJSON_CreateObject();
    cJSON_AddStringToObject(obj, "error", msg);
    return answer_json(env, obj);
}

void hex_encode(const unsigned char *in, size_t n, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * n] = 0;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

int hex_decode(const char *hex, unsigned char *out, size_t n) {
    if (hex == NULL || strlen(hex) != 2 * n) return 0;
    for (size_t i = 0; i < n; i++) {
        int hi = hex_digit(hex[2 * i]), lo = hex_digit(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) return 0;
        out[i] = (unsigned char)(hi << 4 | lo);
    }
    return 1;
}

/* ---- bech32 (BIP-173), as NIP-19 uses it ---- */

static const char CHARSET[] = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

static uint32_t polymod_step(uint32_t chk, uint8_t v) {
    static const uint32_t GEN[5] = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
    uint8_t top = chk >> 25;
    chk = ((chk & 0x1ffffff) << 5) ^ v;
    for (int i = 0; i < 5; i++) if ((top >> i) & 1) chk ^= GEN[i];
    return chk;
}

static uint32_t hrp_checksum(const char *hrp) {
    uint32_t chk = 1;
    for (const char *c = hrp; *c; c++) chk = polymod_step(chk, (uint8_t)(*c >> 5));
    chk = polymod_step(chk, 0);
    for (const char *c = hrp; *c; c++) chk = polymod_step(chk, (uint8_t)(*c & 31));
    return chk;
}

void bech32_key(const char *hrp, const unsigned char key[32], char *out) {
    uint8_t data[52];
    size_t n = 0;
    uint32_t acc = 0;
    int bits = 0;
    for (int i = 0; i < 32; i++) {
        acc = (acc << 8) | key[i];
        bits += 8;
        while (bits >= 5) data[n++] = (acc >> (bits -= 5)) & 31;
    }
    if (bits > 0) data[n++] = (acc << (5 - bits)) & 31;
    uint32_t chk = hrp_checksum(hrp);
    for (size_t i = 0; i < n; i++) chk = polymod_step(chk, data[i]);
    for (int i = 0; i < 6; i++) chk = polymod_step(chk, 0);
    chk ^= 1;
    char *p = out + strlen(strcpy(out, hrp));
    *p++ = '1';
    for (size_t i = 0; i < n; i++) *p++ = CHARSET[data[i]];
    for (int i = 0; i < 6; i++) *p++ = CHARSET[(chk >> (5 * (5 - i))) & 31];
    *p = 0;
}

int bech32_key_decode(const char *hrp, const char *s, unsigned char out[32]) {
    size_t hlen = strlen(hrp), len = strlen(s);
    if (len != hlen + 1 + 52 + 6 || s[hlen] != '1') return 0;
    int lower = 0, upper = 0;
    for (size_t i = 0; i < len; i++) {
        if (islower((unsigned char)s[i])) lower = 1;
        if (isupper((unsigned char)s[i])) upper = 1;
    }
    if (lower && upper) return 0;
    for (size_t i = 0; i < hlen; i++) if (tolower((unsigned char)s[i]) != hrp[i]) return 0;
    uint32_t chk = hrp_checksum(hrp), acc = 0;
    int bits = 0;
    size_t n = 0;
    for (size_t i = hlen + 1; i < len; i++) {
        const char *c = strchr(CHARSET, tolower((unsigned char)s[i]));
        if (c == NULL || *c == 0) return 0;
        uint8_t v = (uint8_t)(c - CHARSET);
        chk = polymod_step(chk, v);
        if (i >= len - 6) continue;
        acc = (acc << 5) | v;
        bits += 5;
        if (bits >= 8) out[n++] = (acc >> (bits -= 8)) & 0xff;
    }
    /* 52 groups carry 260 bits: the 4 left over must be zero padding */
    return chk == 1 && n == 32 && (acc & ((1u << bits) - 1)) == 0;
}

/* ---- base64 (standard alphabet, padded) ---- */

char *base64_encode(const unsigned char *in, size_t n) {
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)out, in, (int)n);
    return out;
}

unsigned char *base64_decode(const char *in, size_t *n) {
    size_t len = strlen(in);
    if (len == 0 || len % 4 != 0) return NULL;
    unsigned char *out = malloc(len / 4 * 3 + 1);
    int got = EVP_DecodeBlock(out, (const unsigned char *)in, (int)len);
    if (got < 0) {
        free(out);
        return NULL;
    }
    size_t pad = in[len - 1] == '=' ? (in[len - 2] == '=' ? 2 : 1) : 0;
    *n = (size_t)got - pad;
    return out;
}

int random_bytes(unsigned char *out, size_t n) {
    return RAND_bytes(out, (int)n) == 1;
}

/* ---- keys ---- */

int parse_secret(const char *s, unsigned char sec[32]) {
    if (s == NULL) return 0;
    int ok = strncasecmp(s, "nsec1", 5) == 0 ? bech32_key_decode("nsec", s, sec) : hex_decode(s, sec, 32);
    return ok && secp256k1_ec_seckey_verify(secp(), sec);
}

int new_secret(unsigned char sec[32]) {
    for (int tries = 0; tries < 8; tries++) {
        if (!random_bytes(sec, 32)) return 0;
        if (secp256k1_ec_seckey_verify(secp(), sec)) return 1;
    }
    return 0;
}

int xonly_pubkey(const unsigned char sec[32], unsigned char pub[32]) {
    secp256k1_keypair kp;
    secp256k1_xonly_pubkey xonly;
    return secp256k1_keypair_create(secp(), &kp, sec) &&
           secp256k1_keypair_xonly_pub(secp(), &xonly, NULL, &kp) &&
           secp256k1_xonly_pubkey_serialize(secp(), pub, &xonly);
}
