/* libproxycrypt: the native Selvi proxy re-encryption behind the Java classes, on OpenSSL's libcrypto. */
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
#define MAX 300 /* > any key or ciphertext */

static __thread BN_CTX *bctx;
static const char *names[] = {"secp256r1", "secp384r1", "secp521r1"};
static const int nids[] = {NID_X9_62_prime256v1, NID_secp384r1, NID_secp521r1};

/* One struct for all three kinds of key. x: private scalars, or rk in x[0]; X: public points, the
 * delegator's for a re-encryption key; V, W: delegation part. */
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
    BN_clear_free(o->x[0]); BN_clear_free(o->x[1]); EC_POINT_free(o->X[0]); EC_POINT_free(o->X[1]);
    EC_POINT_free(o->V); EC_GROUP_free(o->g); free(o);
}

static void *fail(JNIEnv *e, const char *cls, const char *msg) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, cls), msg);
    return NULL;
}

static Obj *get(JNIEnv *e, jobject s) {
    Obj *o = (Obj *)(intptr_t)(*e)->GetLongField(e, s, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, s), "handle", "J"));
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
    for (SHA256_CTX c; len > 0; len -= 32, out += 32, t[1]++) {
        SHA256_Init(&c); SHA256_Update(&c, t, 2); SHA256_Update(&c, d, dl); SHA256_Final(h, &c);
        memcpy(out, h, len < 32 ? len : 32);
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
    EC_POINT_free(p); return NULL;
}

/* x if in [1, q-1], else NULL */
static BIGNUM *inrange(Obj *o, BIGNUM *x) {
    if (x && !BN_is_zero(x) && BN_cmp(x, o->q) < 0) return x;
    BN_free(x); return NULL;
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

/* the key m, in an EncapsulationResult with ct if given */
static jobject aes(JNIEnv *e, Obj *o, const unsigned char *m, jbyteArray ct) {
    jobject k = jnew(e, "javax/crypto/spec/SecretKeySpec", "([BLjava/lang/String;)V", jbytes(e, m, o->l),
                     (*e)->NewStringUTF(e, "AES"));
    return ct ? jnew(e, PKG "common/EncapsulationResult", "(Ljavax/crypto/SecretKey;[B)V", k, ct) : k;
}

static int eqmul(Obj *o, const BIGNUM *k, const EC_POINT *p, const EC_POINT *x) {
    EC_POINT *r = mul(o, k, p);
    int eq = !EC_POINT_cmp(o->g, r, x, CTX);
    EC_POINT_free(r);
    return eq;
}

/* out = H2(k·p) XOR in, 2l bytes */
static void h2x(Obj *o, const BIGNUM *k, const EC_POINT *p, const unsigned char *in, unsigned char *out) {
    unsigned char b[67], h[64];
    EC_POINT *r = mul(o, k, p);
    hb('2', b, penc(o, r, b), h, 2 * o->l);
    for (int i = 0; i < 2 * o->l; i++) out[i] = in[i] ^ h[i];
    EC_POINT_free(r);
}

/* m = f XOR H2(k·x); true when H1(m)·q == x (q NULL: P) */
static int reveal(Obj *o, const BIGNUM *k, const EC_POINT *x, const unsigned char *f, const EC_POINT *q, unsigned char *m) {
    h2x(o, k, x, f, m);
    BIGNUM *r = hq(o, '1', m, 2 * o->l);
    int ok = eqmul(o, r, q, x);
    BN_free(r);
    return ok;
}

static BIGNUM *h4(Obj *o) {
    unsigned char b[67];
    return hq(o, '4', b, penc(o, o->X[1], b));
}

/* T = H4(X2)·X1 + X2 */
static EC_POINT *tpoint(Obj *o) {
    BIGNUM *h = h4(o);
    EC_POINT *t = mul(o, h, o->X[0]);
    EC_POINT_add(o->g, t, t, o->X[1], CTX);
    BN_free(h);
    return t;
}

/* t⁻¹ mod q, t = H4(X2)·x1 + x2 */
static BIGNUM *tinv(Obj *o) {
    BIGNUM *t = h4(o);
    BN_mod_mul(t, t, o->x[0], o->q, CTX);
    BN_mod_add(t, t, o->x[1], o->q, CTX);
    BN_mod_inverse(t, t, o->q, CTX);
    return t;
}

/* m || w random, f = H2(r·P) XOR (m || w): returns r = H1(m, w) */
static BIGNUM *msg(Obj *o, unsigned char *m, unsigned char *f) {
    RAND_bytes(m, 2 * o->l);
    BIGNUM *r = hq(o, '1', m, 2 * o->l);
    h2x(o, r, NULL, m, f);
    return r;
}

/* delegation part for the public key o: returns h, sets V and W */
static BIGNUM *deleg(Obj *o, EC_POINT **v, unsigned char *w) {
    unsigned char hp[64];
    BIGNUM *k = msg(o, hp, w);
    *v = mul(o, k, o->X[1]);
    BN_free(k);
    return BN_bin2bn(hp, o->l, NULL);
}

/* ct1 = enc(E') || F || enc(V) || W */
static jbyteArray ct1(JNIEnv *e, Obj *o, const EC_POINT *p, const unsigned char *f, const EC_POINT *v,
                      const unsigned char *w) {
    unsigned char c[MAX];
    int k = o->n + 1 + 2 * o->l;
    penc(o, p, c);
    memcpy(c + o->n + 1, f, 2 * o->l);
    penc(o, v, c + k);
    memcpy(c + k + o->n + 1, w, 2 * o->l);
    return jbytes(e, c, 2 * k);
}

/* reads ct2 = enc(D) || enc(E) || F || s into c: E if it passes check2 with T */
static EC_POINT *check2(JNIEnv *e, Obj *o, jbyteArray a, unsigned char *c, const EC_POINT *t) {
    int k = 2 * (o->n + 1 + o->l), ok = 0;
    if (jin(e, a, c) != k + o->n) return NULL;
    EC_POINT *d = pdec(o, c), *x = pdec(o, c + o->n + 1), *r;
    BIGNUM *s = BN_bin2bn(c + k, o->n, NULL), *h = hq(o, '3', c, k);
    if (d && x && BN_cmp(s, o->q) < 0) {
        r = mul(o, h, x);
        EC_POINT_add(o->g, r, r, d, CTX);
        ok = eqmul(o, s, t, r);
        EC_POINT_free(r);
    }
    EC_POINT_free(d); BN_free(s); BN_free(h);
    if (ok) return x;
    EC_POINT_free(x); return NULL;
}

static Obj *byname(JNIEnv *e, jstring s) {
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    Obj *o = NULL;
    for (int i = 0; i < 3; i++)
        if (!strcmp(c, names[i])) o = obj_new(nids[i]);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return o ? o : fail(e, IAE, "unknown curve");
}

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
        BIO_free(b); (*e)->ReleaseStringUTFChars(e, s[i], c);
    }
    int nid = k[0] ? EC_GROUP_get_curve_name(EC_KEY_get0_group(k[0])) : 0;
    if (k[1] && nid == EC_GROUP_get_curve_name(EC_KEY_get0_group(k[1])) && (o = obj_new(nid))) {
        for (int i = 0; i < 2; i++)
            if (priv) o->x[i] = inrange(o, BN_dup(EC_KEY_get0_private_key(k[i])));
            else o->X[i] = EC_POINT_dup(EC_KEY_get0_public_key(k[i]), o->g);
    }
    EC_KEY_free(k[0]); EC_KEY_free(k[1]);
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

/* part i as "EC PRIVATE KEY" or "PUBLIC KEY" PEM */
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
    BIO_free(b); EC_KEY_free(k);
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
    for (int i = 0; i < 2; i++) o->x[i] = hq(o, '5' + i, d, 4 + sl + ll);
    free(d);
    return finish(e, o, 1);
}

F(jobject, SelviPrivateKey, getPublicKeyHandle)(JNIEnv *e, jobject s) {
    SELF;
    return jnew(e, PKG "selvi/SelviPublicKey", "(J)V", H(pubcopy(o)));
}

/* decrypt2 (re = 0) or reEncrypt of a ct2 */
static jobject open2(JNIEnv *e, jobject s, jbyteArray a, int re) {
    SELF;
    unsigned char c[MAX], m[64];
    jobject res = NULL;
    EC_POINT *t = tpoint(o), *x = check2(e, o, a, c, t), *y = x && re ? mul(o, o->x[0], x) : NULL;
    BIGNUM *ti = re ? NULL : tinv(o);
    if (y) res = ct1(e, o, y, c + 2 * (o->n + 1), o->V, o->W);
    else if (x && !re && reveal(o, ti, x, c + 2 * (o->n + 1), t, m)) res = aes(e, o, m, NULL);
    BN_clear_free(ti); EC_POINT_free(t); EC_POINT_free(x); EC_POINT_free(y);
    return res ? res : fail(e, IAE, "invalid ciphertext");
}

/* encrypt2: ct2 = enc(u·T) || enc(r·T) || F || s, s = u + r·H3(D, E, F) */
F(jobject, SelviPublicKey, encrypt2)(JNIEnv *e, jobject s) {
    SELF;
    unsigned char m[64], c[MAX];
    int k = 2 * (o->n + 1 + o->l);
    BIGNUM *u = rnd(o), *r = msg(o, m, c + k - 2 * o->l), *h;
    EC_POINT *t = tpoint(o), *p = mul(o, u, t);
    penc(o, p, c);
    EC_POINT_mul(o->g, p, NULL, t, r, CTX);
    penc(o, p, c + o->n + 1);
    h = hq(o, '3', c, k);
    BN_mod_mul(h, h, r, o->q, CTX);
    BN_mod_add(u, u, h, o->q, CTX);
    BN_bn2binpad(u, c + k, o->n);
    BN_clear_free(u); BN_clear_free(r); BN_free(h); EC_POINT_free(t); EC_POINT_free(p);
    return aes(e, o, m, jbytes(e, c, k + o->n));
}

F(jobject, SelviPrivateKey, decrypt2)(JNIEnv *e, jobject s, jbyteArray a) {
    return open2(e, s, a, 0);
}

/* encrypt1: ct1 with E' = (r·h)·P */
F(jobject, SelviPublicKey, encrypt1)(JNIEnv *e, jobject s) {
    SELF;
    unsigned char m[64], f[64], w[64];
    EC_POINT *v, *x;
    BIGNUM *r = msg(o, m, f), *h = deleg(o, &v, w);
    BN_mod_mul(h, h, r, o->q, CTX);
    x = mul(o, h, NULL);
    jobject res = aes(e, o, m, ct1(e, o, x, f, v, w));
    BN_clear_free(r); BN_clear_free(h); EC_POINT_free(v); EC_POINT_free(x);
    return res;
}

F(jobject, SelviPrivateKey, decrypt1)(JNIEnv *e, jobject s, jbyteArray a) {
    SELF;
    unsigned char c[MAX], hp[64], m[64];
    int len = jin(e, a, c), k = o->n + 1 + 2 * o->l;
    jobject res = NULL;
    EC_POINT *x = len == 2 * k ? pdec(o, c) : NULL, *v = x ? pdec(o, c + k) : NULL;
    if (v) {
        BIGNUM *y = BN_mod_inverse(NULL, o->x[1], o->q, CTX), *h;
        int ok = reveal(o, y, v, c + k + o->n + 1, o->X[1], hp);
        h = BN_bin2bn(hp, o->l, NULL);
        EC_POINT *hP = mul(o, h, NULL);
        BN_mod_inverse(y, h, o->q, CTX);
        if (ok && reveal(o, y, x, c + o->n + 1, hP, m)) res = aes(e, o, m, NULL);
        BN_clear_free(y); BN_clear_free(h); EC_POINT_free(hP);
    }
    EC_POINT_free(x); EC_POINT_free(v);
    return res ? res : fail(e, IAE, "invalid ciphertext");
}

/* rk = h·t⁻¹ */
F(jobject, SelviPrivateKey, generateReEncryptionKey)(JNIEnv *e, jobject s, jobject pk) {
    SELF;
    Obj *b = get(e, pk), *r;
    if (!b) return NULL;
    if (b->nid != o->nid) return fail(e, IAE, "curves differ");
    BIGNUM *ti = tinv(o);
    r = pubcopy(o);
    r->x[0] = deleg(b, &r->V, r->W);
    BN_mod_mul(r->x[0], r->x[0], ti, o->q, CTX);
    BN_clear_free(ti);
    return jnew(e, PKG "selvi/SelviReEncryptionKey", "(J)V", H(r));
}

F(jlong, SelviReEncryptionKey, deserialize)(JNIEnv *e, jclass c, jbyteArray a, jobject pk) {
    unsigned char b[MAX];
    int len = jin(e, a, b);
    Obj *p = get(e, pk), *r;
    if (!p) return 0;
    r = pubcopy(p);
    if (len == 2 * (r->n + r->l) + 1 && (r->x[0] = inrange(r, BN_bin2bn(b, r->n, NULL))) && (r->V = pdec(r, b + r->n))) {
        memcpy(r->W, b + 2 * r->n + 1, 2 * r->l);
        return H(r);
    }
    obj_free(r);
    return H(fail(e, IAE, "invalid key"));
}

F(jbyteArray, SelviReEncryptionKey, serialize)(JNIEnv *e, jobject s) {
    return ser(e, s);
}

F(jbyteArray, SelviReEncryptionKey, reEncrypt)(JNIEnv *e, jobject s, jbyteArray a) {
    return open2(e, s, a, 1);
}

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
