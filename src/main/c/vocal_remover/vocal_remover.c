/* JNI library "SuperpoweredExample" for com.multiplatform.stage.StageMakeMusicActivity: the app's small vocal remover.
 * preparemusic decodes a picked file (MP3 with libmpg123, anything else with libsndfile) into a 16-bit mono WAV of
 * its first or second channel (a one-channel file fails), remover writes a*gainA - b*gainB so that what both channels
 * share (the voice) cancels, fs reads a WAV's sample rate. */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <mpg123.h>
#include <sndfile.h>

#define BLOCK 4096

static SNDFILE *open_wav_out(const char *path, int rate) {
    SF_INFO info = { .samplerate = rate, .channels = 1, .format = SF_FORMAT_WAV | SF_FORMAT_PCM_16 };
    return rate > 0 ? sf_open(path, SFM_WRITE, &info) : NULL;
}

/* Picks channel `ch` out of n interleaved frames into mono; writes them; false on a write error, or for a one-channel
 * source, which has no sides to cancel. */
static int put_channel(SNDFILE *out, short *buf, sf_count_t n, int channels, int ch) {
    if (channels < 2) return 0;
    for (sf_count_t i = 0; i < n; i++) buf[i] = buf[i * channels + ch];
    return sf_writef_short(out, buf, n) == n;
}

static int close_out(SNDFILE *out, int ok, const char *path) {
    if (sf_close(out)) ok = 0;
    if (!ok) remove(path);
    return ok;
}

static int by_sndfile(const char *in, const char *out, int ch) {
    SF_INFO info = { 0 };
    SNDFILE *src = sf_open(in, SFM_READ, &info), *dst;
    if (!src) return 0;
    if (info.channels < 1 || !(dst = open_wav_out(out, info.samplerate))) { sf_close(src); return 0; }
    short *buf = malloc(sizeof(short) * BLOCK * info.channels);
    int ok = buf != NULL;
    sf_count_t frames = 0;
    sf_count_t n;
    while (ok && (n = sf_readf_short(src, buf, BLOCK)) > 0) { ok = put_channel(dst, buf, n, info.channels, ch); frames += n; }
    ok = ok && frames > 0 && sf_error(src) == SF_ERR_NO_ERROR;
    free(buf);
    sf_close(src);
    return close_out(dst, ok, out);
}

static int by_mpg123(const char *in, const char *out, int ch) {
    int err, ok = 0, channels, enc;
    long rate;
    const long *rates;
    size_t nrates, got;
    SNDFILE *dst = NULL;
    short buf[BLOCK * 2];
    mpg123_handle *mh = mpg123_new(NULL, &err);
    if (!mh) return 0;
    mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
    mpg123_format_none(mh);
    mpg123_rates(&rates, &nrates);
    for (size_t i = 0; i < nrates; i++) mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    if (mpg123_open(mh, in) != MPG123_OK || mpg123_getformat(mh, &rate, &channels, &enc) != MPG123_OK
            || !(dst = open_wav_out(out, (int)rate))) goto done;
    for (;;) {
        err = mpg123_read(mh, (unsigned char *)buf, sizeof buf, &got);
        sf_count_t frames = got / (sizeof(short) * channels);
        if (frames && !put_channel(dst, buf, frames, channels, ch)) break;
        if (frames) ok = 1;
        if (err == MPG123_NEW_FORMAT) {
            long r;
            mpg123_getformat(mh, &r, &channels, &enc);
            if (r != rate) { ok = 0; break; }
        } else if (err == MPG123_DONE) {
            break;
        } else if (err != MPG123_OK) {
            ok = 0;
            break;
        }
    }
done:
    mpg123_close(mh);
    mpg123_delete(mh);
    return dst ? close_out(dst, ok, out) : 0;
}

static int looks_mp3(const char *path) {
    size_t len = strlen(path);
    unsigned char h[3] = { 0 };
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    size_t n = fread(h, 1, 3, f);
    fclose(f);
    return (len > 4 && tolower(path[len - 1]) == '3' && tolower(path[len - 2]) == 'p' && tolower(path[len - 3]) == 'm'
            && path[len - 4] == '.') || (n == 3 && !memcmp(h, "ID3", 3));
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_stage_StageMakeMusicActivity_preparemusic(JNIEnv *env, jobject self,
        jstring inputPath, jstring outputPath, jboolean isLeft) {
    if (!inputPath || !outputPath) return JNI_FALSE;
    const char *in = (*env)->GetStringUTFChars(env, inputPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outputPath, NULL);
    int ok = 0, ch = isLeft ? 0 : 1;
    if (in && out) ok = looks_mp3(in) ? by_mpg123(in, out, ch) : (by_sndfile(in, out, ch) || by_mpg123(in, out, ch));
    if (in) (*env)->ReleaseStringUTFChars(env, inputPath, in);
    if (out) (*env)->ReleaseStringUTFChars(env, outputPath, out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_stage_StageMakeMusicActivity_remover(JNIEnv *env, jobject self,
        jstring file1, jstring file2, jstring outputPath, jfloat gain1, jfloat gain2) {
    if (!file1 || !file2 || !outputPath) return JNI_FALSE;
    const char *p[3] = { (*env)->GetStringUTFChars(env, file1, NULL), (*env)->GetStringUTFChars(env, file2, NULL),
            (*env)->GetStringUTFChars(env, outputPath, NULL) };
    SF_INFO ia = { 0 }, ib = { 0 };
    SNDFILE *a = NULL, *b = NULL, *o = NULL;
    short *ba = NULL, *bb = NULL;
    int ok = 0;
    if (!p[0] || !p[1] || !p[2] || !(a = sf_open(p[0], SFM_READ, &ia)) || !(b = sf_open(p[1], SFM_READ, &ib))
            || ia.samplerate != ib.samplerate || !(o = open_wav_out(p[2], ia.samplerate))) goto done;
    ba = malloc(sizeof(short) * BLOCK * ia.channels);
    bb = malloc(sizeof(short) * BLOCK * ib.channels);
    ok = ba && bb;
    /* Runs to the end of the longer input; the shorter one counts as silence after its end. */
    for (;;) {
        sf_count_t na = sf_readf_short(a, ba, BLOCK), nb = sf_readf_short(b, bb, BLOCK), n = na > nb ? na : nb;
        if (!ok || n <= 0) break;
        for (sf_count_t i = 0; i < n; i++) {
            float v = (i < na ? ba[i * ia.channels] * gain1 : 0) - (i < nb ? bb[i * ib.channels] * gain2 : 0);
            ba[i] = (short)lrintf(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        }
        ok = sf_writef_short(o, ba, n) == n;
    }
done:
    if (o) ok = close_out(o, ok, p[2]);
    if (a) sf_close(a);
    if (b) sf_close(b);
    free(ba);
    free(bb);
    if (p[0]) (*env)->ReleaseStringUTFChars(env, file1, p[0]);
    if (p[1]) (*env)->ReleaseStringUTFChars(env, file2, p[1]);
    if (p[2]) (*env)->ReleaseStringUTFChars(env, outputPath, p[2]);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_multiplatform_stage_StageMakeMusicActivity_fs(JNIEnv *env, jobject self, jstring path) {
    if (!path) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    SF_INFO info = { 0 };
    SNDFILE *f = p ? sf_open(p, SFM_READ, &info) : NULL;
    if (f) sf_close(f);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return f ? info.samplerate : 0;
}
