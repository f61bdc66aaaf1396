/* libproxycrypt: the native part of the Selvi proxy re-encryption classes, on OpenSSL's libcrypto. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define F(t, cls, m) JNIEXPORT t JNICALL Java_de_fraunhofer_aisec_proxycrypt_selvi_##cls##_##m
#define PKG "de/fraunhofer/aisec/proxycrypt/"
#define IAE "java/lang/IllegalArgumentException"
#define CTX (bctx ? bctx : (bctx = BN_CTX_new()))
#define H(o) ((jlong)(intptr_t)(o))
#define SELF Obj *o = get(e, s); if (!o) return 0
#define MAX 300 /* longer than any serialized key or ciphertext */

static __thread BN_CTX *bctx;
static const char *names[] = {"secp256r1", "secp384r1", "secp521r1"};
static const int nids[] = {NID_X9_62_prime256v1, NID_secp384r1, NID_secp521r1};

/* One struct for all three kinds of key. x: private scalars (rk in x[0] for a re-encryption key);
 * X: public points (the delegator's for a re-encryption key); V, W: delegation part. */
typedef struct {
    int nid, n, l;
    EC_GROUP *g;
    const BIGNUM *q;
    BIGNUM *x[2];
    EC_POINT *X[2], *V;
    unsigned char W[64];
} Obj;

static Obj *obj_new(int nid) {
    for (int i = 0; i < 3; i++)
        if (nids[i] == nid) {
            Obj *o = calloc(1, sizeof *o);
            o->nid = nid;
            o->g = EC_GROUP_new_by_curve_name(nid);
            o->q = EC_GROUP_get0_order(o->g);
            o->n = BN_num_bytes(o->q);
            o->l = EC_GROUP_order_bits(o->g) / 16; /* 16, 24, 32 */
            return o;
        }
    return NULL;
}

static void obj_free(Obj *o) {
    if (!o) return;
    for (int i = 0; i < 2; i++) {
        BN_clear_free(o->x[i]);
        EC_POINT_free(o->X[i]);
    }
    EC_POINT_free(o->V);
    EC_GROUP_free(o->g);
    free(o);
}

static void *fail(JNIEnv *e, const char *cls, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, cls), msg);
    return NULL;
}

static Obj *get(JNIEnv *e, jobject s) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->FindClass(e, PKG "common/NativeObjectWrapper"), "handle", "J");
    Obj *o = (Obj *)(intptr_t)(*e)->GetLongField(e, s, f);
    return o ? o : fail(e, "java/lang/IllegalStateException", "closed");
}

static jobject jnew(JNIEnv *e, const char *cls, const char *sig, ...) {
    va_list a;
    va_start(a, sig);
    jclass c = (*e)->FindClass(e, cls);
    jobject r = (*e)->NewObjectV(e, c, (*e)->GetMethodID(e, c, "<init>", sig), a);
    va_end(a);
    return r;
}

static jbyteArray jbytes(JNIEnv *e, const unsigned char *b, int len) {
    jbyteArray a = (*e)->NewByteArray(e, len);
    (*e)->SetByteArrayRegion(e, a, 0, len, (const jbyte *)b);
    return a;
}

static int jin(JNIEnv *e, jbyteArray a, unsigned char *b) {
    int len = (*e)->GetArrayLength(e, a);
    if (len <= MAX) (*e)->GetByteArrayRegion(e, a, 0, len, (jbyte *)b);
    return len;
}

/* Hb: the first len bytes of SHA-256(tag || 0 || d) || SHA-256(tag || 1 || d) || ... */
static void hb(char tag, const unsigned char *d, size_t dl, unsigned char *out, int len) {
    unsigned char h[32], t[2] = {tag, 0};
    SHA256_CTX c;
    for (int i = 0; i < len; i += 32, t[1]++) {
        SHA256_Init(&c);
        SHA256_Update(&c, t, 2);
        SHA256_Update(&c, d, dl);
        SHA256_Final(h, &c);
        memcpy(out + i, h, len - i < 32 ? len - i : 32);
    }
}

/* Hq: Hb(tag, d, n + 16) mod q */
static BIGNUM *hq(Obj *o, char tag, const unsigned char *d, size_t dl) {
    unsigned char b[82];
    hb(tag, d, dl, b, o->n + 16);
    BIGNUM *r = BN_bin2bn(b, o->n + 16, NULL);
    BN_nnmod(r, r, o->q, CTX);
    return r;
}

static int penc(Obj *o, const EC_POINT *p, unsigned char *b) {
    return EC_POINT_point2oct(o->g, p, POINT_CONVERSION_COMPRESSED, b, o->n + 1, CTX);
}

static EC_POINT *pdec(Obj *o, const unsigned char *b) {
    EC_POINT *p = EC_POINT_new(o->g);
    if (EC_POINT_oct2point(o->g, p, b, o->n + 1, CTX)) return p;
    EC_POINT_free(p);
    return NULL;
}

/* x when it lies in [1, q-1], else NULL (x freed) */
static BIGNUM *inrange(Obj *o, BIGNUM *x) {
    if (x && !BN_is_zero(x) && BN_cmp(x, o->q) < 0) return x;
    BN_free(x);
    return NULL;
}

static BIGNUM *rnd(Obj *o) {
    BIGNUM *x = BN_new();
    do BN_priv_rand_range(x, o->q); while (BN_is_zero(x));
    return x;
}

/* k·p, or k·P when p is NULL */
static EC_POINT *mul(Obj *o, const BIGNUM *k, const EC_POINT *p) {
    EC_POINT *r = EC_POINT_new(o->g);
    EC_POINT_mul(o->g, r, p ? NULL : k, p, p ? k : NULL, CTX);
    return r;
}

static Obj *byname(JNIEnv *e, jstring s) {
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    Obj *o = NULL;
    for (int i = 0; i < 3; i++)
        if (!strcmp(c, names[i])) o = obj_new(nids[i]);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return o ? o : fail(e, IAE, "unknown curve");
}

/* the key whose serialized length is len: 2(n + extra) */
static Obj *bylen(int len, int extra) {
    for (int i = 0; i < 3; i++) {
        Obj *o = obj_new(nids[i]);
        if (2 * (o->n + extra) == len) return o;
        obj_free(o);
    }
    return NULL;
}

static Obj *pubcopy(Obj *o) {
    Obj *p = obj_new(o->nid);
    for (int i = 0; i < 2; i++) p->X[i] = EC_POINT_dup(o->X[i], p->g);
    return p;
}

/* the handle of a complete private (x set, X computed) or public key, else IllegalArgumentException */
static jlong finish(JNIEnv *e, Obj *o, int priv) {
    if (o && (priv ? o->x[0] && o->x[1] : o->X[0] && o->X[1])) {
        for (int i = 0; priv && i < 2; i++) o->X[i] = mul(o, o->x[i], NULL);
        return H(o);
    }
    obj_free(o);
    return H(fail(e, IAE, "invalid key"));
}

static jlong deser(JNIEnv *e, jbyteArray a, int priv) {
    unsigned char b[MAX];
    Obj *o = bylen(jin(e, a, b), !priv);
    for (int i = 0; o && i < 2; i++)
        if (priv) o->x[i] = inrange(o, BN_bin2bn(b + i * o->n, o->n, NULL));
        else o->X[i] = pdec(o, b + i * (o->n + 1));
    return finish(e, o, priv);
}

static jlong depem(JNIEnv *e, jstring s1, jstring s2, int priv) {
    jstring s[2] = {s1, s2};
    EC_KEY *k[2];
    Obj *o = NULL;
    for (int i = 0; i < 2; i++) {
        const char *c = (*e)->GetStringUTFChars(e, s[i], NULL);
        BIO *b = BIO_new_mem_buf(c, -1);
        k[i] = priv ? PEM_read_bio_ECPrivateKey(b, NULL, NULL, "") : PEM_read_bio_EC_PUBKEY(b, NULL, NULL, "");
        BIO_free(b);
        (*e)->ReleaseStringUTFChars(e, s[i], c);
    }
    int nid = k[0] ? EC_GROUP_get_curve_name(EC_KEY_get0_group(k[0])) : 0;
    if (k[1] && nid == EC_GROUP_get_curve_name(EC_KEY_get0_group(k[1])) && (o = obj_new(nid))) {
        for (int i = 0; i < 2; i++)
            if (priv) o->x[i] = inrange(o, BN_dup(EC_KEY_get0_private_key(k[i])));
            else o->X[i] = EC_POINT_dup(EC_KEY_get0_public_key(k[i]), o->g);
    }
    EC_KEY_free(k[0]);
    EC_KEY_free(k[1]);
    return finish(e, o, priv);
}

/* private key: x1 || x2; public key: enc(X1) || enc(X2); re-encryption key: rk || enc(V) || W */
static jbyteArray ser(JNIEnv *e, jobject s) {
    SELF;
    unsigned char b[MAX];
    int k = 0;
    if (o->V) {
        k = BN_bn2binpad(o->x[0], b, o->n);
        k += penc(o, o->V, b + k);
        memcpy(b + k, o->W, 2 * o->l);
        k += 2 * o->l;
    }
    else
        for (int i = 0; i < 2; i++) k += o->x[0] ? BN_bn2binpad(o->x[i], b + k, o->n) : penc(o, o->X[i], b + k);
    return jbytes(e, b, k);
}

/* part i as PEM: "EC PRIVATE KEY" for a private key, "PUBLIC KEY" for a public one */
static jstring pem(JNIEnv *e, jobject s, int i) {
    SELF;
    EC_KEY *k = EC_KEY_new_by_curve_name(o->nid);
    BIO *b = BIO_new(BIO_s_mem());
    char *p;
    EC_KEY_set_public_key(k, o->X[i]);
    if (o->x[i] && EC_KEY_set_private_key(k, o->x[i])) PEM_write_bio_ECPrivateKey(b, k, NULL, NULL, 0, NULL, NULL);
    else PEM_write_bio_EC_PUBKEY(b, k);
    BIO_write(b, "", 1);
    BIO_get_mem_data(b, &p);
    jstring r = (*e)->NewStringUTF(e, p);
    BIO_free(b);
    EC_KEY_free(k);
    return r;
}

F(jlong, SelviPrivateKey, newSelviPrivateKey)(JNIEnv *e, jclass c, jstring curve) {
    Obj *o = byname(e, curve);
    for (int i = 0; o && i < 2; i++) o->x[i] = rnd(o);
    return o ? finish(e, o, 1) : 0;
}

/* x1 = Hq('5', d), x2 = Hq('6', d), d = 4-byte length of seed || seed || label (UTF-8) */
F(jlong, SelviPrivateKey, deriveKey)(JNIEnv *e, jclass c, jbyteArray seed, jstring label, jstring curve) {
    Obj *o = byname(e, curve);
    if (!o) return 0;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, label), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray lb = (*e)->CallObjectMethod(e, label, m, (*e)->NewStringUTF(e, "UTF-8"));
    int sl = (*e)->GetArrayLength(e, seed), ll = (*e)->GetArrayLength(e, lb);
    unsigned char *d = malloc(4 + sl + ll);
    for (int i = 0; i < 4; i++) d[i] = sl >> (24 - 8 * i);
    (*e)->GetByteArrayRegion(e, seed, 0, sl, (jbyte *)d + 4);
    (*e)->GetByteArrayRegion(e, lb, 0, ll, (jbyte *)d + 4 + sl);
    for (int i = 0; i < 2; i++) o->x[i] = inrange(o, hq(o, '5' + i, d, 4 + sl + ll));
    free(d);
    return finish(e, o, 1);
}

F(jobject, SelviPrivateKey, getPublicKeyHandle)(JNIEnv *e, jobject s) {
    SELF;
    return jnew(e, PKG "selvi/SelviPublicKey", "(J)V", H(pubcopy(o)));
}

/* the members that private and public keys share */
#define KEY(cls, priv) \
    F(jlong, cls, deserialize)(JNIEnv *e, jclass c, jbyteArray a) { return deser(e, a, priv); } \
    F(jlong, cls, deserializePem)(JNIEnv *e, jclass c, jstring s1, jstring s2) { return depem(e, s1, s2, priv); } \
    F(jbyteArray, cls, serialize)(JNIEnv *e, jobject s) { return ser(e, s); } \
    F(jstring, cls, serialize1Pem)(JNIEnv *e, jobject s) { return pem(e, s, 0); } \
    F(jstring, cls, serialize2Pem)(JNIEnv *e, jobject s) { return pem(e, s, 1); } \
    F(void, cls, closeNative)(JNIEnv *e, jobject s) { obj_free(get(e, s)); }

KEY(SelviPrivateKey, 1)
KEY(SelviPublicKey, 0)

F(void, SelviReEncryptionKey, closeNative)(JNIEnv *e, jobject s) {
    obj_free(get(e, s));
}
