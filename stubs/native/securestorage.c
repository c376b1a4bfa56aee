/*
 * Stand-in for the natives of the maker's encrypted-file library (CryptoFile; not the SDK's own
 * code). The file format is this stand-in's own:
 *
 *   header: magic "NVCF", version (4 bytes), random salt (16), key check (16); then the body.
 *   key   = SHA-256 over (salt | secret | iv), iterated over (key | salt) 4096 times.
 *   check = first 16 bytes of SHA-256(key | "check"): a wrong secret throws CryptoFileException.
 *   body  = plaintext XOR the ChaCha20 keystream (nonce = salt[0..8], block counter = offset / 64),
 *           so reads and writes work at any offset.
 *
 * The open flags are the POSIX ones that CryptoFile passes (O_WRONLY, O_CREAT, O_TRUNC,
 * O_APPEND); a writable handle is opened read-write so that the header can be checked.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "stub_sha256.h"

#define HEADER_SIZE 40
#define MAX_FILES 256
#define CHUNK 8192

/* ---- SHA-256 ---- */


static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_compress(sha256_ctx *c, const uint8_t *p)
{
    uint32_t w[64], s[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++) {
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    }
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    memcpy(s, c->h, sizeof s);
    for (i = 0; i < 64; i++) {
        t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K256[i] + w[i];
        t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
        memmove(s + 1, s, 7 * sizeof(uint32_t));
        s[4] += t1;
        s[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) {
        c->h[i] += s[i];
    }
}

void sha256_init(sha256_ctx *c)
{
    static const uint32_t iv[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, iv, sizeof iv);
    c->length = 0;
    c->used = 0;
}

void sha256_update(sha256_ctx *c, const void *data, size_t n)
{
    const uint8_t *p = data;
    c->length += n;
    while (n > 0) {
        size_t take = 64 - c->used < n ? 64 - c->used : n;
        memcpy(c->block + c->used, p, take);
        c->used += take;
        p += take;
        n -= take;
        if (c->used == 64) {
            sha256_compress(c, c->block);
            c->used = 0;
        }
    }
}

void sha256_final(sha256_ctx *c, uint8_t out[32])
{
    uint64_t bits = c->length * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->used != 56) {
        sha256_update(c, &zero, 1);
    }
    for (i = 0; i < 8; i++) {
        len[i] = (uint8_t) (bits >> (56 - 8 * i));
    }
    sha256_update(c, len, 8);
    for (i = 0; i < 32; i++) {
        out[i] = (uint8_t) (c->h[i / 4] >> (24 - 8 * (i % 4)));
    }
}

/* ---- ChaCha20 (64-bit block counter, 64-bit nonce) ---- */

#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define QR(a, b, c, d) \
    a += b; d ^= a; d = ROL(d, 16); c += d; b ^= c; b = ROL(b, 12); \
    a += b; d ^= a; d = ROL(d, 8);  c += d; b ^= c; b = ROL(b, 7)

static uint32_t le32(const uint8_t *p)
{
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static void chacha20_block(const uint8_t key[32], const uint8_t nonce[8], uint64_t counter, uint8_t out[64])
{
    uint32_t in[16], x[16];
    int i;
    in[0] = 0x61707865; in[1] = 0x3320646e; in[2] = 0x79622d32; in[3] = 0x6b206574;
    for (i = 0; i < 8; i++) {
        in[4 + i] = le32(key + 4 * i);
    }
    in[12] = (uint32_t) counter;
    in[13] = (uint32_t) (counter >> 32);
    in[14] = le32(nonce);
    in[15] = le32(nonce + 4);
    memcpy(x, in, sizeof x);
    for (i = 0; i < 10; i++) {
        QR(x[0], x[4], x[8], x[12]); QR(x[1], x[5], x[9], x[13]);
        QR(x[2], x[6], x[10], x[14]); QR(x[3], x[7], x[11], x[15]);
        QR(x[0], x[5], x[10], x[15]); QR(x[1], x[6], x[11], x[12]);
        QR(x[2], x[7], x[8], x[13]); QR(x[3], x[4], x[9], x[14]);
    }
    for (i = 0; i < 16; i++) {
        uint32_t v = x[i] + in[i];
        out[4 * i] = (uint8_t) v; out[4 * i + 1] = (uint8_t) (v >> 8);
        out[4 * i + 2] = (uint8_t) (v >> 16); out[4 * i + 3] = (uint8_t) (v >> 24);
    }
}

/* ---- open files ---- */

typedef struct {
    int fd;
    int readable, writable, append;
    int64_t pos;
    uint8_t key[32];
    uint8_t nonce[8];
} crypto_file;

static crypto_file *files[MAX_FILES];
static pthread_mutex_t files_lock = PTHREAD_MUTEX_INITIALIZER;

/* XORs the keystream of plaintext offset pos over buf. */
static void xor_stream(const crypto_file *f, int64_t pos, uint8_t *buf, size_t n)
{
    uint8_t ks[64];
    size_t i = 0;
    while (i < n) {
        uint64_t at = (uint64_t) pos + i;
        size_t skip = at % 64, take = 64 - skip < n - i ? 64 - skip : n - i, j;
        chacha20_block(f->key, f->nonce, at / 64, ks);
        for (j = 0; j < take; j++) {
            buf[i + j] ^= ks[skip + j];
        }
        i += take;
    }
}

static void throw_io(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static void throw_errno(JNIEnv *env)
{
    throw_io(env, errno == ENOENT ? "java/io/FileNotFoundException" : "java/io/IOException", strerror(errno));
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "mFile", "I");
}

static crypto_file *get_file(JNIEnv *env, jobject self)
{
    int h = (*env)->GetIntField(env, self, handle_field(env, self));
    crypto_file *f = h > 0 && h <= MAX_FILES ? files[h - 1] : NULL;
    if (f == NULL) {
        throw_io(env, "java/io/IOException", "file is closed");
    }
    return f;
}

static int64_t body_size(crypto_file *f)
{
    struct stat st;
    if (fstat(f->fd, &st) != 0) {
        return -1;
    }
    return st.st_size > HEADER_SIZE ? (int64_t) st.st_size - HEADER_SIZE : 0;
}

/* Encrypts n bytes of data (zeros when data is NULL) and writes them at plaintext offset pos. */
static int put(crypto_file *f, int64_t pos, const uint8_t *data, int64_t n)
{
    uint8_t buf[CHUNK];
    while (n > 0) {
        size_t take = n < CHUNK ? (size_t) n : CHUNK, done = 0;
        if (data != NULL) {
            memcpy(buf, data, take);
            data += take;
        } else {
            memset(buf, 0, take);
        }
        xor_stream(f, pos, buf, take);
        while (done < take) {
            ssize_t w = pwrite(f->fd, buf + done, take - done, HEADER_SIZE + pos + done);
            if (w < 0) {
                return -1;
            }
            done += (size_t) w;
        }
        pos += take;
        n -= take;
    }
    return 0;
}

static void derive(const char *secret, const uint8_t salt[16], const uint8_t *iv, jsize ivLen,
                   uint8_t key[32], uint8_t check[32])
{
    sha256_ctx c;
    int i;
    sha256_init(&c);
    sha256_update(&c, salt, 16);
    sha256_update(&c, secret, strlen(secret));
    sha256_update(&c, iv, (size_t) ivLen);
    sha256_final(&c, key);
    for (i = 0; i < 4096; i++) {
        sha256_init(&c);
        sha256_update(&c, key, 32);
        sha256_update(&c, salt, 16);
        sha256_final(&c, key);
    }
    sha256_init(&c);
    sha256_update(&c, key, 32);
    sha256_update(&c, "check", 5);
    sha256_final(&c, check);
}

/* Opens, checks or writes the header; returns NULL with a Java exception pending on failure. */
static crypto_file *open_file(JNIEnv *env, const char *path, int flags, const char *secret,
                              const uint8_t *iv, jsize ivLen)
{
    uint8_t header[HEADER_SIZE], key[32], check[32];
    int writable = (flags & O_ACCMODE) != O_RDONLY;
    int fd = open(path, (writable ? O_RDWR : O_RDONLY) | (flags & (O_CREAT | O_TRUNC)), 0600);
    struct stat st;
    crypto_file *f;
    if (fd < 0 || fstat(fd, &st) != 0) {
        throw_errno(env);
        if (fd >= 0) {
            close(fd);
        }
        return NULL;
    }
    if (st.st_size == 0 && writable) {
        int rnd = open("/dev/urandom", O_RDONLY);
        int got = rnd >= 0 && read(rnd, header + 8, 16) == 16;
        if (rnd >= 0) {
            close(rnd);
        }
        memcpy(header, "NVCF\1\0\0\0", 8);
        derive(secret, header + 8, iv, ivLen, key, check);
        memcpy(header + 24, check, 16);
        if (!got || pwrite(fd, header, HEADER_SIZE, 0) != HEADER_SIZE) {
            throw_io(env, "java/io/IOException", "cannot write the header");
            close(fd);
            return NULL;
        }
    } else {
        if (pread(fd, header, HEADER_SIZE, 0) != HEADER_SIZE || memcmp(header, "NVCF\1\0\0\0", 8) != 0) {
            throw_io(env, "com/norsavia/securestorage/file/CryptoFileException", "not an encrypted file");
            close(fd);
            return NULL;
        }
        derive(secret, header + 8, iv, ivLen, key, check);
        if (memcmp(header + 24, check, 16) != 0) {
            throw_io(env, "com/norsavia/securestorage/file/CryptoFileException", "wrong secret");
            close(fd);
            return NULL;
        }
    }
    f = calloc(1, sizeof *f);
    f->fd = fd;
    f->readable = (flags & O_ACCMODE) != O_WRONLY;
    f->writable = writable;
    f->append = (flags & O_APPEND) != 0;
    memcpy(f->key, key, 32);
    memcpy(f->nonce, header + 8, 8);
    f->pos = f->append ? body_size(f) : 0;
    return f;
}

JNIEXPORT void JNICALL Java_com_norsavia_securestorage_file_CryptoFile_initWithPath(JNIEnv *env, jobject self,
        jstring filename, jint flags, jstring secret, jbyteArray secretIv)
{
    const char *path, *pass;
    jbyte *iv;
    jsize ivLen;
    crypto_file *f;
    int i;
    if (filename == NULL || secret == NULL || secretIv == NULL) {
        throw_io(env, "java/lang/IllegalArgumentException", "null argument");
        return;
    }
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    pass = (*env)->GetStringUTFChars(env, secret, NULL);
    ivLen = (*env)->GetArrayLength(env, secretIv);
    iv = (*env)->GetByteArrayElements(env, secretIv, NULL);
    f = open_file(env, path, flags, pass, (const uint8_t *) iv, ivLen);
    (*env)->ReleaseByteArrayElements(env, secretIv, iv, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, secret, pass);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (f == NULL) {
        return;
    }
    pthread_mutex_lock(&files_lock);
    for (i = 0; i < MAX_FILES && files[i] != NULL; i++) {
    }
    if (i < MAX_FILES) {
        files[i] = f;
    }
    pthread_mutex_unlock(&files_lock);
    if (i == MAX_FILES) {
        close(f->fd);
        free(f);
        throw_io(env, "java/io/IOException", "too many open files");
        return;
    }
    (*env)->SetIntField(env, self, handle_field(env, self), i + 1);
}

JNIEXPORT jint JNICALL Java_com_norsavia_securestorage_file_CryptoFile_read(JNIEnv *env, jobject self,
        jbyteArray buffer, jint offset, jint length)
{
    uint8_t buf[CHUNK];
    crypto_file *f = get_file(env, self);
    int64_t size;
    ssize_t n;
    if (f == NULL) {
        return -1;
    }
    if (!f->readable) {
        throw_io(env, "java/io/IOException", "not open for reading");
        return -1;
    }
    if (length <= 0) {
        return 0;
    }
    size = body_size(f);
    if (f->pos >= size) {
        return -1;
    }
    if (length > CHUNK) {
        length = CHUNK;
    }
    if (size - f->pos < length) {
        length = (jint) (size - f->pos);
    }
    n = pread(f->fd, buf, (size_t) length, HEADER_SIZE + f->pos);
    if (n < 0) {
        throw_errno(env);
        return -1;
    }
    xor_stream(f, f->pos, buf, (size_t) n);
    (*env)->SetByteArrayRegion(env, buffer, offset, (jsize) n, (const jbyte *) buf);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    f->pos += n;
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_norsavia_securestorage_file_CryptoFile_write(JNIEnv *env, jobject self,
        jbyteArray source, jint offset, jint count)
{
    crypto_file *f = get_file(env, self);
    int64_t size;
    jbyte *data;
    int rc;
    if (f == NULL) {
        return;
    }
    if (!f->writable) {
        throw_io(env, "java/io/IOException", "not open for writing");
        return;
    }
    if (offset < 0 || count < 0 || offset > (*env)->GetArrayLength(env, source) - count) {
        throw_io(env, "java/lang/ArrayIndexOutOfBoundsException", "bad offset or count");
        return;
    }
    size = body_size(f);
    if (f->append) {
        f->pos = size;
    }
    /* A write past the end first fills the gap with encrypted zeros, as a plain file reads zeros. */
    if (f->pos > size && put(f, size, NULL, f->pos - size) != 0) {
        throw_errno(env);
        return;
    }
    data = (*env)->GetByteArrayElements(env, source, NULL);
    rc = put(f, f->pos, (const uint8_t *) data + offset, count);
    (*env)->ReleaseByteArrayElements(env, source, data, JNI_ABORT);
    if (rc != 0) {
        throw_errno(env);
        return;
    }
    f->pos += count;
}

JNIEXPORT jlong JNICALL Java_com_norsavia_securestorage_file_CryptoFile_seek(JNIEnv *env, jobject self,
        jlong offset, jint whence)
{
    crypto_file *f = get_file(env, self);
    int64_t base;
    if (f == NULL) {
        return -1;
    }
    base = whence == SEEK_SET ? 0 : whence == SEEK_CUR ? f->pos : whence == SEEK_END ? body_size(f) : -1;
    if (base < 0 || base + offset < 0) {
        throw_io(env, "java/io/IOException", "invalid seek");
        return -1;
    }
    f->pos = base + offset;
    return f->pos;
}

JNIEXPORT void JNICALL Java_com_norsavia_securestorage_file_CryptoFile_setSize(JNIEnv *env, jobject self, jlong size)
{
    crypto_file *f = get_file(env, self);
    int64_t old;
    if (f == NULL) {
        return;
    }
    old = body_size(f);
    if (size < 0 || (size < old ? ftruncate(f->fd, HEADER_SIZE + size) : put(f, old, NULL, size - old)) != 0) {
        throw_io(env, "java/io/IOException", size < 0 ? "negative size" : strerror(errno));
    }
}

JNIEXPORT jlong JNICALL Java_com_norsavia_securestorage_file_CryptoFile_getSize(JNIEnv *env, jobject self)
{
    crypto_file *f = get_file(env, self);
    return f == NULL ? -1 : body_size(f);
}

JNIEXPORT jlong JNICALL Java_com_norsavia_securestorage_file_CryptoFile_getCurrentPosition(JNIEnv *env, jobject self)
{
    crypto_file *f = get_file(env, self);
    return f == NULL ? -1 : f->pos;
}

JNIEXPORT void JNICALL Java_com_norsavia_securestorage_file_CryptoFile_flush(JNIEnv *env, jobject self)
{
    crypto_file *f = get_file(env, self);
    if (f != NULL && fsync(f->fd) != 0) {
        throw_errno(env);
    }
}

JNIEXPORT void JNICALL Java_com_norsavia_securestorage_file_CryptoFile_close(JNIEnv *env, jobject self)
{
    jfieldID field = handle_field(env, self);
    int h = (*env)->GetIntField(env, self, field);
    crypto_file *f = NULL;
    if (h <= 0 || h > MAX_FILES) {
        return;
    }
    pthread_mutex_lock(&files_lock);
    f = files[h - 1];
    files[h - 1] = NULL;
    pthread_mutex_unlock(&files_lock);
    (*env)->SetIntField(env, self, field, 0);
    if (f != NULL) {
        close(f->fd);
        free(f);
    }
}
