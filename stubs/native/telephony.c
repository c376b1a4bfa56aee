/*
 * Stand-in for the maker's native manifest reader used by the telephony area (not part of the
 * SDK's own code): AndroidManifestImpl.getPortsOfDataSmsReceiver.
 *
 * Real work: it reads the compiled (binary XML) AndroidManifest.xml that the Java side extracted
 * from the package, and returns the android:port values of the <data> elements in every
 * <receiver>'s <intent-filter> that holds the data-SMS action, as decimal strings. A file that is
 * missing or not binary XML gives an empty array.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RES_STRING_POOL 0x0001
#define RES_XML 0x0003
#define RES_XML_START_ELEMENT 0x0102
#define RES_XML_END_ELEMENT 0x0103
#define UTF8_FLAG 0x100
#define TYPE_STRING 0x03
#define TYPE_INT_DEC 0x10
#define TYPE_INT_HEX 0x11
#define MAX_PORTS 64

static const char DATA_SMS_ACTION[] = "android.intent.action.DATA_SMS_RECEIVED";

typedef struct {
    const uint8_t *base;
    uint32_t size;
    uint32_t count;
    uint32_t strings;
    int utf8;
} pool_t;

static uint16_t u16(const uint8_t *p) { return (uint16_t) (p[0] | p[1] << 8); }
static uint32_t u32(const uint8_t *p) { return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24; }

/* The pool's string idx as UTF-8 in out (ASCII is all that is compared); 0 when it can't be read. */
static int pool_string(const pool_t *pool, uint32_t idx, char *out, size_t cap) {
    if (pool->base == NULL || idx >= pool->count || 28 + 4 * (idx + 1) > pool->size) return 0;
    uint32_t off = pool->strings + u32(pool->base + 28 + 4 * idx);
    if (off + 2 > pool->size) return 0;
    const uint8_t *p = pool->base + off, *end = pool->base + pool->size;
    size_t len, i;
    if (pool->utf8) {
        p += (p[0] & 0x80) ? 2 : 1;                  /* length in characters */
        if (p >= end) return 0;
        len = p[0] & 0x80 ? (size_t) ((p[0] & 0x7f) << 8 | p[1]) : p[0];
        p += (p[0] & 0x80) ? 2 : 1;                  /* length in bytes */
        if (p + len > end || len >= cap) return 0;
        memcpy(out, p, len);
    } else {
        len = u16(p);
        p += 2;
        if (len & 0x8000) {
            len = (len & 0x7fff) << 16 | u16(p);
            p += 2;
        }
        if (p + 2 * len > end || len >= cap) return 0;
        for (i = 0; i < len; i++) out[i] = (char) u16(p + 2 * i);
    }
    out[len] = 0;
    return 1;
}

static int pool_equals(const pool_t *pool, uint32_t idx, const char *text) {
    char buf[256];
    return pool_string(pool, idx, buf, sizeof buf) && strcmp(buf, text) == 0;
}

/* Collects the ports into ports (decimal strings); returns their count. */
static int read_ports(const uint8_t *data, uint32_t size, char ports[][12]) {
    pool_t pool = {0};
    char found[MAX_PORTS][12];
    int count = 0, nfound = 0, depth = 0, receiver = 0, filter = 0, has_action = 0;
    if (size < 8 || u16(data) != RES_XML) return 0;
    uint32_t pos = u16(data + 2);
    while (pos + 8 <= size) {
        const uint8_t *chunk = data + pos;
        uint16_t type = u16(chunk);
        uint32_t chunk_size = u32(chunk + 4);
        if (chunk_size < 8 || pos + chunk_size > size) break;
        if (type == RES_STRING_POOL && chunk_size >= 28) {
            pool.base = chunk;
            pool.size = chunk_size;
            pool.count = u32(chunk + 8);
            pool.strings = u32(chunk + 20);
            pool.utf8 = (u32(chunk + 16) & UTF8_FLAG) != 0;
        } else if (type == RES_XML_START_ELEMENT && chunk_size >= 36) {
            const uint8_t *ext = chunk + u16(chunk + 2);
            uint32_t name = u32(ext + 4);
            uint16_t attr_start = u16(ext + 8), attr_size = u16(ext + 10), attr_count = u16(ext + 12);
            int i;
            depth++;
            if (pool_equals(&pool, name, "receiver")) {
                receiver = depth;
            } else if (receiver && pool_equals(&pool, name, "intent-filter")) {
                filter = depth;
                has_action = 0;
                nfound = 0;
            }
            for (i = 0; filter && i < attr_count; i++) {
                const uint8_t *attr = ext + attr_start + (uint32_t) i * attr_size;
                if (attr + 20 > data + pos + chunk_size) break;
                uint32_t attr_name = u32(attr + 4), raw = u32(attr + 8), value = u32(attr + 16);
                uint8_t value_type = attr[15];
                if (pool_equals(&pool, name, "action") && pool_equals(&pool, attr_name, "name")) {
                    if ((raw != 0xffffffff && pool_equals(&pool, raw, DATA_SMS_ACTION))
                            || (value_type == TYPE_STRING && pool_equals(&pool, value, DATA_SMS_ACTION))) {
                        has_action = 1;
                    }
                } else if (pool_equals(&pool, name, "data") && pool_equals(&pool, attr_name, "port")
                        && nfound < MAX_PORTS) {
                    char text[64];
                    if (raw != 0xffffffff && pool_string(&pool, raw, text, sizeof text)) {
                        snprintf(found[nfound++], 12, "%s", text);
                    } else if (value_type == TYPE_STRING && pool_string(&pool, value, text, sizeof text)) {
                        snprintf(found[nfound++], 12, "%s", text);
                    } else if (value_type == TYPE_INT_DEC || value_type == TYPE_INT_HEX) {
                        snprintf(found[nfound++], 12, "%d", (int) value);
                    }
                }
            }
        } else if (type == RES_XML_END_ELEMENT) {
            if (filter == depth) {
                int i;
                for (i = 0; has_action && i < nfound && count < MAX_PORTS; i++) {
                    memcpy(ports[count++], found[i], 12);
                }
                filter = 0;
            }
            if (receiver == depth) receiver = 0;
            depth--;
        }
        pos += chunk_size;
    }
    return count;
}

JNIEXPORT jobjectArray JNICALL Java_com_dorrarex_components_utils_AndroidManifestImpl_getPortsOfDataSmsReceiver(
        JNIEnv *env, jclass cls, jstring manifestPath) {
    char ports[MAX_PORTS][12];
    int count = 0, i;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    const char *path = (*env)->GetStringUTFChars(env, manifestPath, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, manifestPath, path);
    if (file != NULL) {
        long size;
        uint8_t *data;
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        fseek(file, 0, SEEK_SET);
        data = size > 0 ? malloc((size_t) size) : NULL;
        if (data != NULL && fread(data, 1, (size_t) size, file) == (size_t) size) {
            count = read_ports(data, (uint32_t) size, ports);
        }
        free(data);
        fclose(file);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, string_class, NULL);
    for (i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, ports[i]));
    }
    return result;
}
