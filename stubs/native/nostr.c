/*
 * Stand-in for the native library archy_fips_core (libarchy_fips_core.so), which cannot be had.
 * A small working replacement built by stubs/native/build.sh (see stubs/native/README.md).
 * This file: NativeCore's nostr functions — keys (NIP-19), event signing (NIP-01 id + BIP-340),
 * NIP-04 and NIP-44 v2 encryption, and nostrconnect:// parsing (NIP-46).
 */
#include "core.h"

#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>
#include <secp256k1_ecdh.h>
#include <secp256k1_schnorrsig.h>

/* ---------------- keys ---------------- */

static jstring key_answer(JNIEnv *env, const unsigned char sec[32]) {
    unsigned char pub[32];
    char sec_hex[65], pub_hex[65], nsec[100], npub[100];
    if (!xonly_pubkey(sec, pub)) return answer_error(env, "invalid secret key");
    hex_encode(sec, 32, sec_hex);
    hex_encode(pub, 32, pub_hex);
    bech32_key("nsec", sec, nsec);
    bech32_key("npub", pub, npub);
    cJSON *obj = cJSON_CreateObject();
    cJSON_AddStringToObject(obj, "secret", sec_hex);
    cJSON_AddStringToObject(obj, "nsec", nsec);
    cJSON_AddStringToObject(obj, "npub", npub);
    cJSON_AddStringToObject(obj, "pubkey", pub_hex);
    return answer_json(env, obj);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrGenerateSecret(JNIEnv *env, jobject self) {
    unsigned char sec[32];
    if (!new_secret(sec)) return answer_error(env, "no randomness available");
    return key_answer(env, sec);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrSecretFromAny(JNIEnv *env, jobject self, jstring jsecret) {
    char *s = utf8_of(env, jsecret);
    unsigned char sec[32];
    int ok = parse_secret(s, sec);
    free(s);
    return ok ? key_answer(env, sec) : answer_error(env, "not a valid nsec or hex secret key");
}

/* ---------------- NIP-01 event id + BIP-340 signature ---------------- */

typedef struct {
    char *p;
    size_t n, cap;
} buf_t;

static void put(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

/* A JSON string with exactly NIP-01's escapes; every other byte goes in verbatim. */
static void put_string(buf_t *b, const char *s) {
    put(b, "\"", 1);
    for (; *s; s++) {
        const char *esc = *s == '\n' ? "\\n" : *s == '"' ? "\\\"" : *s == '\\' ? "\\\\" : *s == '\r' ? "\\r"
                        : *s == '\t' ? "\\t" : *s == '\b' ? "\\b" : *s == '\f' ? "\\f" : NULL;
        if (esc) put(b, esc, 2);
        else put(b, s, 1);
    }
    put(b, "\"", 1);
}

static int whole_number(const cJSON *v, double max) {
    return cJSON_IsNumber(v) && v->valuedouble >= 0 && v->valuedouble <= max && floor(v->valuedouble) == v->valuedouble;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrSignEvent(JNIEnv *env, jobject self, jstring jsecret, jstring jevent) {
    char *s = utf8_of(env, jsecret), *text = utf8_of(env, jevent);
    unsigned char sec[32], pub[32], id[32], aux[32], sig[64];
    char pub_hex[65], id_hex[65], sig_hex[129], num[32];
    cJSON *ev = text ? cJSON_Parse(text) : NULL;
    const cJSON *kind = cJSON_GetObjectItemCaseSensitive(ev, "kind");
    const cJSON *created = cJSON_GetObjectItemCaseSensitive(ev, "created_at");
    const cJSON *tags = cJSON_GetObjectItemCaseSensitive(ev, "tags");
    const cJSON *content = cJSON_GetObjectItemCaseSensitive(ev, "content");
    const char *err = NULL;
    int tags_ok = tags == NULL || cJSON_IsNull(tags) || cJSON_IsArray(tags);
    const cJSON *tag, *item, *tag_list = cJSON_IsArray(tags) ? tags : NULL;
    cJSON_ArrayForEach(tag, tag_list) {
        if (!cJSON_IsArray(tag)) tags_ok = 0;
        cJSON_ArrayForEach(item, tag) if (!cJSON_IsString(item)) tags_ok = 0;
    }
    if (!parse_secret(s, sec)) err = "not a valid nsec or hex secret key";
    else if (!cJSON_IsObject(ev)) err = "the event is not a JSON object";
    else if (!whole_number(kind, 65535)) err = "the event has no valid kind";
    else if (created && !cJSON_IsNull(created) && !whole_number(created, 9007199254740991.0)) err = "the event has no valid created_at";
    else if (!tags_ok) err = "the event tags are not arrays of strings";
    else if (content && !cJSON_IsNull(content) && !cJSON_IsString(content)) err = "the event content is not a string";
    else if (!xonly_pubkey(sec, pub)) err = "invalid secret key";
    free(s);
    free(text);
    if (err) {
        cJSON_Delete(ev);
        return answer_error(env, err);
    }
    long long created_at = cJSON_IsNumber(created) ? (long long)created->valuedouble : (long long)time(NULL);
    const char *body = cJSON_IsString(content) ? content->valuestring : "";
    hex_encode(pub, 32, pub_hex);

    /* [0,<pubkey>,<created_at>,<kind>,<tags>,<content>] */
    buf_t b = {0};
    put(&b, "[0,", 3);
    put_string(&b, pub_hex);
    snprintf(num, sizeof num, ",%lld,%lld,[", created_at, (long long)kind->valuedouble);
    put(&b, num, strlen(num));
    int first_tag = 1;
    cJSON_ArrayForEach(tag, tag_list) {
        put(&b, first_tag ? "[" : ",[", first_tag ? 1 : 2);
        first_tag = 0;
        int first = 1;
        cJSON_ArrayForEach(item, tag) {
            if (!first) put(&b, ",", 1);
            first = 0;
            put_string(&b, item->valuestring);
        }
        put(&b, "]", 1);
    }
    put(&b, "],", 2);
    put_string(&b, body);
    put(&b, "]", 1);
    SHA256((unsigned char *)b.p, b.n, id);
    free(b.p);

    secp256k1_keypair kp;
    int ok = random_bytes(aux, 32) && secp256k1_keypair_create(secp(), &kp, sec) &&
             secp256k1_schnorrsig_sign32(secp(), sig, id, &kp, aux);
    if (!ok) {
        cJSON_Delete(ev);
        return answer_error(env, "signing failed");
    }
    hex_encode(id, 32, id_hex);
    hex_encode(sig, 64, sig_hex);
    cJSON *out = cJSON_CreateObject();
    cJSON_AddStringToObject(out, "id", id_hex);
    cJSON_AddStringToObject(out, "pubkey", pub_hex);
    cJSON_AddNumberToObject(out, "created_at", (double)created_at);
    cJSON_AddNumberToObject(out, "kind", kind->valuedouble);
    cJSON_AddItemToObject(out, "tags", cJSON_IsArray(tags) ? cJSON_Duplicate(tags, 1) : cJSON_CreateArray());
    cJSON_AddStringToObject(out, "content", body);
    cJSON_AddStringToObject(out, "sig", sig_hex);
    cJSON_Delete(ev);
    return answer_json(env, out);
}

/* ---------------- NIP-04 / NIP-44 ---------------- */

static int copy_x(unsigned char *out, const unsigned char *x, const unsigned char *y, void *data) {
    memcpy(out, x, 32);
    return 1;
}

/* The unhashed x coordinate of sec * peer, peer being an x-only (even y) public key in hex. */
static int shared_x(const unsigned char sec[32], const char *peer_hex, unsigned char out[32]) {
    unsigned char ser[33] = {2};
    secp256k1_pubkey peer;
    return peer_hex && hex_decode(peer_hex, ser + 1, 32) && secp256k1_ec_pubkey_parse(secp(), &peer, ser, 33) &&
           secp256k1_ecdh(secp(), out, &peer, sec, copy_x, NULL);
}

/* One pass of a cipher; returns the output length or -1. */
static int run_cipher(const EVP_CIPHER *type, int enc, const unsigned char *key, const unsigned char *iv,
                      const unsigned char *in, size_t n, unsigned char *out) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int len = 0, fin = 0;
    int ok = EVP_CipherInit_ex(c, type, NULL, key, iv, enc) && EVP_CipherUpdate(c, out, &len, in, (int)n) &&
             EVP_CipherFinal_ex(c, out + len, &fin);
    EVP_CIPHER_CTX_free(c);
    return ok ? len + fin : -1;
}

/* Each cipher sets *out (malloc'd) or returns an error message. */
typedef const char *(*crypt_fn)(const unsigned char shared[32], const char *in, char **out);

static const char *nip04_encrypt(const unsigned char key[32], const char *text, char **out) {
    unsigned char iv[16];
    size_t n = strlen(text);
    unsigned char *ct = malloc(n + 16);
    int len = random_bytes(iv, 16) ? run_cipher(EVP_aes_256_cbc(), 1, key, iv, (unsigned char *)text, n, ct) : -1;
    if (len < 0) {
        free(ct);
        return "encryption failed";
    }
    char *b64ct = base64_encode(ct, (size_t)len), *b64iv = base64_encode(iv, 16);
    *out = malloc(strlen(b64ct) + strlen(b64iv) + 5);
    sprintf(*out, "%s?iv=%s", b64ct, b64iv);
    free(ct);
    free(b64ct);
    free(b64iv);
    return NULL;
}

static const char *nip04_decrypt(const unsigned char key[32], const char *payload, char **out) {
    const char *sep = strstr(payload, "?iv=");
    if (sep == NULL) return "not a NIP-04 payload";
    char *b64ct = strndup(payload, (size_t)(sep - payload));
    size_t ct_len = 0, iv_len = 0;
    unsigned char *ct = base64_decode(b64ct, &ct_len), *iv = base64_decode(sep + 4, &iv_len);
    const char *err = NULL;
    if (ct == NULL || iv == NULL || iv_len != 16 || ct_len == 0 || ct_len % 16 != 0) {
        err = "not a NIP-04 payload";
    } else {
        *out = malloc(ct_len + 1);
        int len = run_cipher(EVP_aes_256_cbc(), 0, key, iv, ct, ct_len, (unsigned char *)*out);
        if (len < 0) {
            free(*out);
            *out = NULL;
            err = "could not decrypt";
        } else {
            (*out)[len] = 0;
        }
    }
    free(b64ct);
    free(ct);
    free(iv);
    return err;
}

static size_t nip44_padded_len(size_t n) {
    if (n <= 32) return 32;
    size_t next = 1;
    while (next < n) next <<= 1;
    size_t chunk = next <= 256 ? 32 : next / 8;
    return chunk * ((n - 1) / chunk + 1);
}

/* conversation key = HKDF-extract(salt "nip44-v2", shared x); message keys = HKDF-expand(., nonce, 76):
 * chacha key (32) | chacha nonce (12) | hmac key (32). */
static void nip44_keys(const unsigned char shared[32], const unsigned char nonce[32], unsigned char keys[96]) {
    unsigned char prk[32], block[65];
    HMAC(EVP_sha256(), "nip44-v2", 8, shared, 32, prk, NULL);
    for (int i = 0; i < 3; i++) {
        size_t len = 0;
        if (i > 0) {
            memcpy(block, keys + 32 * (i - 1), 32);
            len = 32;
        }
        memcpy(block + len, nonce, 32);
        block[len + 32] = (unsigned char)(i + 1);
        HMAC(EVP_sha256(), prk, 32, block, len + 33, keys + 32 * i, NULL);
    }
    OPENSSL_cleanse(prk, sizeof prk);
}

static int nip44_chacha(const unsigned char keys[96], const unsigned char *in, size_t n, unsigned char *out) {
    unsigned char iv[16] = {0}; /* 32-bit block counter 0, then the 12-byte nonce */
    memcpy(iv + 4, keys + 32, 12);
    return run_cipher(EVP_chacha20(), 1, keys, iv, in, n, out);
}

static const char *nip44_encrypt(const unsigned char shared[32], const char *text, char **out) {
    size_t n = strlen(text);
    if (n < 1 || n > 65535) return "the plaintext must be 1 to 65535 bytes";
    size_t padded = 2 + nip44_padded_len(n), total = 1 + 32 + padded + 32;
    unsigned char keys[96], *plain = calloc(padded, 1), *msg = malloc(total);
    plain[0] = (unsigned char)(n >> 8);
    plain[1] = (unsigned char)(n & 0xff);
    memcpy(plain + 2, text, n);
    msg[0] = 2;
    int ok = random_bytes(msg + 1, 32);
    if (ok) {
        nip44_keys(shared, msg + 1, keys);
        ok = nip44_chacha(keys, plain, padded, msg + 33) == (int)padded &&
             HMAC(EVP_sha256(), keys + 44, 32, msg + 1, 32 + padded, msg + 33 + padded, NULL) != NULL;
    }
    if (ok) *out = base64_encode(msg, total);
    OPENSSL_cleanse(keys, sizeof keys);
    free(plain);
    free(msg);
    return ok ? NULL : "encryption failed";
}

static const char *nip44_decrypt(const unsigned char shared[32], const char *payload, char **out) {
    size_t plen = strlen(payload), n = 0;
    if (plen > 0 && payload[0] == '#') return "unknown encryption version";
    if (plen < 132 || plen > 87472) return "invalid payload size";
    unsigned char *msg = base64_decode(payload, &n), keys[96], mac[32];
    const char *err = NULL;
    if (msg == NULL || n < 99 || n > 65603) err = "invalid payload";
    else if (msg[0] != 2) err = "unknown encryption version";
    if (err) {
        free(msg);
        return err;
    }
    size_t ct_len = n - 65;
    nip44_keys(shared, msg + 1, keys);
    HMAC(EVP_sha256(), keys + 44, 32, msg + 1, 32 + ct_len, mac, NULL);
    unsigned char *plain = malloc(ct_len + 1);
    if (CRYPTO_memcmp(mac, msg + n - 32, 32) != 0) {
        err = "invalid MAC";
    } else if (nip44_chacha(keys, msg + 33, ct_len, plain) != (int)ct_len) {
        err = "decryption failed";
    } else {
        size_t len = (size_t)plain[0] << 8 | plain[1];
        if (len == 0 || ct_len != 2 + nip44_padded_len(len)) {
            err = "invalid padding";
        } else {
            *out = strndup((char *)plain + 2, len);
        }
    }
    OPENSSL_cleanse(keys, sizeof keys);
    free(plain);
    free(msg);
    return err;
}

static jstring with_shared(JNIEnv *env, jstring jsecret, jstring jpeer, jstring jtext, crypt_fn fn) {
    char *s = utf8_of(env, jsecret), *peer = utf8_of(env, jpeer), *text = utf8_of(env, jtext), *out = NULL;
    unsigned char sec[32], shared[32];
    const char *err = NULL;
    if (!parse_secret(s, sec)) err = "not a valid nsec or hex secret key";
    else if (!shared_x(sec, peer, shared)) err = "not a valid peer public key";
    else if (text == NULL) err = "no text given";
    else err = fn(shared, text, &out);
    OPENSSL_cleanse(shared, sizeof shared);
    free(s);
    free(peer);
    free(text);
    if (err) return answer_error(env, err);
    cJSON *obj = cJSON_CreateObject();
    cJSON_AddStringToObject(obj, "result", out);
    free(out);
    return answer_json(env, obj);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrNip44Encrypt(JNIEnv *env, jobject self, jstring s, jstring peer, jstring text) {
    return with_shared(env, s, peer, text, nip44_encrypt);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrNip44Decrypt(JNIEnv *env, jobject self, jstring s, jstring peer, jstring text) {
    return with_shared(env, s, peer, text, nip44_decrypt);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrNip04Encrypt(JNIEnv *env, jobject self, jstring s, jstring peer, jstring text) {
    return with_shared(env, s, peer, text, nip04_encrypt);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrNip04Decrypt(JNIEnv *env, jobject self, jstring s, jstring peer, jstring text) {
    return with_shared(env, s, peer, text, nip04_decrypt);
}

/* ---------------- NIP-46 nostrconnect:// ---------------- */

static int hexval(char c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* URL query decoding in place: %XX and '+' for a space. */
static void url_decode(char *s) {
    char *w = s;
    for (; *s; s++) {
        if (*s == '%' && hexval(s[1]) >= 0 && hexval(s[2]) >= 0) {
            *w++ = (char)(hexval(s[1]) << 4 | hexval(s[2]));
            s += 2;
        } else {
            *w++ = *s == '+' ? ' ' : *s;
        }
    }
    *w = 0;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_nostrParseConnectUri(JNIEnv *env, jobject self, jstring juri) {
    char *uri = utf8_of(env, juri);
    static const char scheme[] = "nostrconnect://";
    if (uri == NULL || strncasecmp(uri, scheme, sizeof scheme - 1) != 0) {
        free(uri);
        return answer_error(env, "not a nostrconnect:// pairing code");
    }
    char *key = uri + sizeof scheme - 1, *query = strchr(key, '?'), *save = NULL;
    if (query) *query++ = 0;
    size_t key_len = strlen(key);
    if (key_len > 0 && key[key_len - 1] == '/') key[key_len - 1] = 0;
    unsigned char pk[32];
    secp256k1_xonly_pubkey xonly;
    if (!hex_decode(key, pk, 32) || !secp256k1_xonly_pubkey_parse(secp(), &xonly, pk)) {
        free(uri);
        return answer_error(env, "the pairing code carries no valid client public key");
    }
    char pk_hex[65], *secret = NULL, *name = NULL, *meta_name = NULL;
    hex_encode(pk, 32, pk_hex);
    cJSON *relays = cJSON_CreateArray();
    for (char *tok = query ? strtok_r(query, "&", &save) : NULL; tok; tok = strtok_r(NULL, "&", &save)) {
        char *value = strchr(tok, '=');
        if (value) *value++ = 0;
        else value = tok + strlen(tok);
        url_decode(tok);
        url_decode(value);
        if (strcmp(tok, "relay") == 0) {
            if (strncasecmp(value, "ws://", 5) == 0 || strncasecmp(value, "wss://", 6) == 0)
                cJSON_AddItemToArray(relays, cJSON_CreateString(value));
        } else if (strcmp(tok, "secret") == 0 && secret == NULL) {
            secret = value;
        } else if (strcmp(tok, "name") == 0 && name == NULL) {
            name = value;
        } else if (strcmp(tok, "metadata") == 0 && meta_name == NULL) {
            cJSON *meta = cJSON_Parse(value);
            const cJSON *n = cJSON_GetObjectItemCaseSensitive(meta, "name");
            if (cJSON_IsString(n)) meta_name = strdup(n->valuestring);
            cJSON_Delete(meta);
        }
    }
    jstring answer;
    if (secret == NULL || secret[0] == 0) {
        cJSON_Delete(relays);
        answer = answer_error(env, "the pairing code carries no secret");
    } else {
        cJSON *obj = cJSON_CreateObject();
        cJSON_AddStringToObject(obj, "clientPubkey", pk_hex);
        cJSON_AddItemToObject(obj, "relays", relays);
        cJSON_AddStringToObject(obj, "secret", secret);
        cJSON_AddStringToObject(obj, "name", name && *name ? name : meta_name ? meta_name : "");
        answer = answer_json(env, obj);
    }
    free(meta_name);
    free(uri);
    return answer;
}
