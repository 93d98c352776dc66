/*
 * Stand-in for the native library archy_fips_core (libarchy_fips_core.so), which cannot be had.
 * A small working replacement built by stubs/native/build.sh (see stubs/native/README.md).
 * This file: NativeCore.backupEncrypt / backupDecrypt, a passphrase-encrypted JSON envelope:
 * scrypt (N=2^15, r=8, p=1) derives an AES-256-GCM key; the tag authenticates the payload.
 */
#include "core.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define KDF_N 32768
#define KDF_R 8
#define KDF_P 1
#define SALT_LEN 16
#define NONCE_LEN 12
#define TAG_LEN 16

static int derive(const char *pass, const unsigned char *salt, uint64_t n, uint64_t r, uint64_t p,
                  unsigned char key[32]) {
    uint64_t maxmem = 128 * r * (n + p + 2) + (1 << 20);
    return EVP_PBE_scrypt(pass, strlen(pass), salt, SALT_LEN, n, r, p, maxmem, key, 32) == 1;
}

/* AES-256-GCM over in[0..n); enc=1 appends the tag, enc=0 checks the trailing tag. Returns the
 * output length, or -1. */
static int gcm(int enc, const unsigned char key[32], const unsigned char nonce[NONCE_LEN],
               const unsigned char *in, int n, unsigned char *out) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int len = 0, fin = 0, ok;
    if (!enc) n -= TAG_LEN;
    ok = n >= 0 && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, nonce, enc) &&
         EVP_CipherUpdate(c, out, &len, in, n);
    if (ok && !enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *)(in + n));
    ok = ok && EVP_CipherFinal_ex(c, out + len, &fin);
    if (ok && enc) ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + len + fin);
    EVP_CIPHER_CTX_free(c);
    return ok ? len + fin + (enc ? TAG_LEN : 0) : -1;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_backupEncrypt(JNIEnv *env, jobject self, jstring jpayload, jstring jpass) {
    char *payload = utf8_of(env, jpayload), *pass = utf8_of(env, jpass);
    jstring answer;
    unsigned char salt[SALT_LEN], nonce[NONCE_LEN], key[32];
    if (payload == NULL || pass == NULL || pass[0] == 0) {
        answer = answer_error(env, "a payload and a passphrase are required");
    } else if (!random_bytes(salt, SALT_LEN) || !random_bytes(nonce, NONCE_LEN) ||
               !derive(pass, salt, KDF_N, KDF_R, KDF_P, key)) {
        answer = answer_error(env, "could not derive the backup key");
    } else {
        int n = (int)strlen(payload);
        unsigned char *sealed = malloc((size_t)n + TAG_LEN);
        int len = gcm(1, key, nonce, (unsigned char *)payload, n, sealed);
        if (len < 0) {
            answer = answer_error(env, "could not encrypt the backup");
        } else {
            char *b64salt = base64_encode(salt, SALT_LEN), *b64nonce = base64_encode(nonce, NONCE_LEN);
            char *b64data = base64_encode(sealed, (size_t)len);
            cJSON *env_obj = cJSON_CreateObject();
            cJSON_AddNumberToObject(env_obj, "version", 1);
            cJSON *kdf = cJSON_AddObjectToObject(env_obj, "kdf");
            cJSON_AddStringToObject(kdf, "name", "scrypt");
            cJSON_AddNumberToObject(kdf, "n", KDF_N);
            cJSON_AddNumberToObject(kdf, "r", KDF_R);
            cJSON_AddNumberToObject(kdf, "p", KDF_P);
            cJSON_AddStringToObject(kdf, "salt", b64salt);
            cJSON_AddStringToObject(env_obj, "cipher", "aes-256-gcm");
            cJSON_AddStringToObject(env_obj, "nonce", b64nonce);
            cJSON_AddStringToObject(env_obj, "data", b64data);
            answer = answer_json(env, env_obj);
            free(b64salt);
            free(b64nonce);
            free(b64data);
        }
        free(sealed);
    }
    OPENSSL_cleanse(key, sizeof key);
    free(payload);
    free(pass);
    return answer;
}

static const char *str_field(const cJSON *obj, const char *name) {
    const cJSON *v = cJSON_GetObjectItemCaseSensitive(obj, name);
    return cJSON_IsString(v) ? v->valuestring : NULL;
}

static double num_field(const cJSON *obj, const char *name) {
    const cJSON *v = cJSON_GetObjectItemCaseSensitive(obj, name);
    return cJSON_IsNumber(v) ? v->valuedouble : -1;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_NativeCore_backupDecrypt(JNIEnv *env, jobject self, jstring jenvelope, jstring jpass) {
    char *text = utf8_of(env, jenvelope), *pass = utf8_of(env, jpass);
    cJSON *envl = text ? cJSON_Parse(text) : NULL;
    const cJSON *kdf = cJSON_GetObjectItemCaseSensitive(envl, "kdf");
    const char *kdf_name = str_field(kdf, "name"), *cipher = str_field(envl, "cipher");
    double n = num_field(kdf, "n"), r = num_field(kdf, "r"), p = num_field(kdf, "p");
    unsigned char *salt = NULL, *nonce = NULL, *data = NULL, *plain = NULL, key[32];
    size_t salt_len = 0, nonce_len = 0, data_len = 0;
    jstring answer;
    if (str_field(kdf, "salt")) salt = base64_decode(str_field(kdf, "salt"), &salt_len);
    if (str_field(envl, "nonce")) nonce = base64_decode(str_field(envl, "nonce"), &nonce_len);
    if (str_field(envl, "data")) data = base64_decode(str_field(envl, "data"), &data_len);

    /* bounds keep a crafted file from asking for more than ~128 MiB of scrypt memory */
    int shape_ok = num_field(envl, "version") == 1 && kdf_name && strcmp(kdf_name, "scrypt") == 0 &&
                   cipher && strcmp(cipher, "aes-256-gcm") == 0 &&
                   n >= 1024 && n <= 1048576 && ((long)n & ((long)n - 1)) == 0 && r >= 1 && r <= 8 &&
                   p >= 1 && p <= 4 && salt && salt_len == SALT_LEN && nonce && nonce_len == NONCE_LEN &&
                   data && data_len >= TAG_LEN;
    if (pass == NULL || pass[0] == 0) {
        answer = answer_error(env, "a passphrase is required");
    } else if (!shape_ok) {
        answer = answer_error(env, "not a backup file");
    } else if (!derive(pass, salt, (uint64_t)n, (uint64_t)r, (uint64_t)p, key)) {
        answer = answer_error(env, "could not derive the backup key");
    } else {
        plain = malloc(data_len + 1);
        int len = gcm(0, key, nonce, data, (int)data_len, plain);
        cJSON *payload = NULL;
        if (len >= 0) {
            plain[len] = 0;
            payload = cJSON_Parse((char *)plain);
        }
        if (len < 0) {
            answer = answer_error(env, "wrong passphrase or damaged backup");
        } else if (!cJSON_IsObject(payload)) {
            answer = answer_error(env, "the backup payload is not a JSON object");
        } else {
            answer = jstring_of(env, (char *)plain);
        }
        cJSON_Delete(payload);
        OPENSSL_cleanse(key, sizeof key);
    }
    free(salt);
    free(nonce);
    free(data);
    free(plain);
    cJSON_Delete(envl);
    free(text);
    free(pass);
    return answer;
}
