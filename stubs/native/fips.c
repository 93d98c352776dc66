/*
 * Stand-in for the native library archy_fips_core (libarchy_fips_core.so), which cannot be had.
 * A small working replacement built by stubs/native/build.sh (see stubs/native/README.md).
 * This file: FipsNative. Identities are real secp256k1 key pairs with an fd00::/8 address derived
 * from the public key. The mesh itself (a network stack) is a plain stand-in: start() validates its
 * input and keeps the state (running, peers, listen port, USB generation) that statusJson reports;
 * it moves no packets and owns, then closes, the descriptors it is handed.
 */
#include "core.h"

#include <arpa/inet.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/sha.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, tun_fd = -1, listen_port;
static jlong last_generation, usb_generation;
static cJSON *peers;
static char self_npub[100], self_address[INET6_ADDRSTRLEN];
static int *usb_fds, usb_count;

/* npub and ULA (fd + the first 15 bytes of sha256(x-only public key)) of sec. */
static int identity_of(const unsigned char sec[32], char npub[100], char address[INET6_ADDRSTRLEN]) {
    unsigned char pub[32], hash[32], ula[16] = {0xfd};
    if (!xonly_pubkey(sec, pub)) return 0;
    bech32_key("npub", pub, npub);
    SHA256(pub, 32, hash);
    memcpy(ula + 1, hash, 15);
    return inet_ntop(AF_INET6, ula, address, INET6_ADDRSTRLEN) != NULL;
}

static jstring identity_answer(JNIEnv *env, const unsigned char sec[32]) {
    char hex[65], npub[100], address[INET6_ADDRSTRLEN];
    if (!identity_of(sec, npub, address)) return answer_error(env, "invalid secret key");
    hex_encode(sec, 32, hex);
    cJSON *obj = cJSON_CreateObject();
    cJSON_AddStringToObject(obj, "secret", hex);
    cJSON_AddStringToObject(obj, "npub", npub);
    cJSON_AddStringToObject(obj, "address", address);
    return answer_json(env, obj);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_fips_FipsNative_generateIdentity(JNIEnv *env, jobject self) {
    unsigned char sec[32];
    if (!new_secret(sec)) return answer_error(env, "no randomness available");
    return identity_answer(env, sec);
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_fips_FipsNative_deriveIdentity(JNIEnv *env, jobject self, jstring jsecret) {
    char *s = utf8_of(env, jsecret);
    unsigned char sec[32];
    int ok = parse_secret(s, sec);
    free(s);
    return ok ? identity_answer(env, sec) : answer_error(env, "not a valid nsec or hex secret key");
}

/* Drops the running mesh and closes every descriptor it owns. Called with lock held. */
static void stop_locked(void) {
    if (tun_fd >= 0) close(tun_fd);
    for (int i = 0; i < usb_count; i++) close(usb_fds[i]);
    free(usb_fds);
    usb_fds = NULL;
    usb_count = 0;
    tun_fd = -1;
    cJSON_Delete(peers);
    peers = NULL;
    running = 0;
    listen_port = 0;
    usb_generation = 0;
}

/* Each peer must be an object naming a valid npub; its addresses stay as given. */
static const char *check_peers(const cJSON *list) {
    unsigned char pub[32];
    const cJSON *peer;
    if (!cJSON_IsArray(list)) return "the peers are not a JSON array";
    cJSON_ArrayForEach(peer, list) {
        const cJSON *npub = cJSON_GetObjectItemCaseSensitive(peer, "npub");
        const cJSON *addresses = cJSON_GetObjectItemCaseSensitive(peer, "addresses");
        if (!cJSON_IsString(npub) || !bech32_key_decode("npub", npub->valuestring, pub))
            return "a peer has no valid npub";
        if (addresses && !cJSON_IsArray(addresses)) return "a peer's addresses are not an array";
    }
    return NULL;
}

static cJSON *status_locked(void) {
    cJSON *obj = cJSON_CreateObject();
    cJSON_AddBoolToObject(obj, "running", running);
    if (running) {
        cJSON_AddStringToObject(obj, "npub", self_npub);
        cJSON_AddStringToObject(obj, "address", self_address);
    }
    cJSON_AddNumberToObject(obj, "listenPort", listen_port);
    cJSON_AddItemToObject(obj, "peers", peers ? cJSON_Duplicate(peers, 1) : cJSON_CreateArray());
    cJSON_AddNumberToObject(obj, "usbGeneration", (double)usb_generation);
    cJSON_AddNumberToObject(obj, "usbLinks", usb_count);
    return obj;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_fips_FipsNative_start(JNIEnv *env, jobject self, jstring jsecret, jstring jpeers,
                                            jint fd, jint port) {
    char *s = utf8_of(env, jsecret), *text = utf8_of(env, jpeers);
    char npub[100], address[INET6_ADDRSTRLEN];
    unsigned char sec[32];
    cJSON *list = text ? cJSON_Parse(text) : NULL;
    const char *err = NULL;
    if (!parse_secret(s, sec) || !identity_of(sec, npub, address)) err = "not a valid nsec or hex secret key";
    else if (list == NULL) err = "the peers are not valid JSON";
    else if ((err = check_peers(list)) != NULL) { /* err set */ }
    else if (port < 0 || port > 65535) err = "the listen port is out of range";
    else if (fd < 0) err = "no tunnel descriptor";
    free(s);
    free(text);
    if (err) {
        cJSON_Delete(list);
        if (fd >= 0) close(fd); /* handed over either way */
        return answer_error(env, err);
    }
    pthread_mutex_lock(&lock);
    stop_locked(); /* a start while running restarts the links */
    running = 1;
    tun_fd = fd;
    listen_port = port;
    peers = list;
    strcpy(self_npub, npub);
    strcpy(self_address, address);
    usb_generation = ++last_generation;
    cJSON *status = status_locked();
    pthread_mutex_unlock(&lock);
    return answer_json(env, status);
}

JNIEXPORT void JNICALL
Java_com_ralvetix_app_fips_FipsNative_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_com_ralvetix_app_fips_FipsNative_isRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jboolean r = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_ralvetix_app_fips_FipsNative_statusJson(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    cJSON *status = status_locked();
    pthread_mutex_unlock(&lock);
    return answer_json(env, status);
}

JNIEXPORT jlong JNICALL
Java_com_ralvetix_app_fips_FipsNative_usbGeneration(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jlong g = usb_generation;
    pthread_mutex_unlock(&lock);
    return g;
}

/* The stand-in opens no UDP transport, so there is no socket to duplicate. */
JNIEXPORT jintArray JNICALL
Java_com_ralvetix_app_fips_FipsNative_duplicateUdpSockets(JNIEnv *env, jobject self) {
    return (*env)->NewIntArray(env, 0);
}

/* Takes ownership of fd: kept (until stop or restart) for the current generation, closed otherwise. */
JNIEXPORT jboolean JNICALL
Java_com_ralvetix_app_fips_FipsNative_attachUsb(JNIEnv *env, jobject self, jint fd, jboolean host, jlong generation) {
    if (fd < 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    int accepted = running && generation > 0 && generation == usb_generation;
    if (accepted) {
        usb_fds = realloc(usb_fds, sizeof(int) * (size_t)(usb_count + 1));
        usb_fds[usb_count++] = fd;
    } else {
        close(fd);
    }
    pthread_mutex_unlock(&lock);
    return accepted ? JNI_TRUE : JNI_FALSE;
}
