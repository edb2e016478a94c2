/* JNI glue "shine" for com.multiplatform.jniconverter.ConvertMusic: encodes a 16-bit PCM WAV (mono or stereo) to MP3
 * with Debian's libshine (linked by its soname libshine.so.3), reporting progress through getprogress(String). */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <shine/layer3.h>

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }

/* Finds the fmt and data chunks; leaves f at the first sample. Returns the data size (UINT32_MAX: up to EOF), 0 on
 * anything but 16-bit PCM with one or two channels. */
static uint32_t read_header(FILE *f, int *channels, int *rate) {
    unsigned char h[40];
    int fmt = 0;
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return 0;
    while (fread(h, 1, 8, f) == 8) {
        uint32_t size = le32(h + 4);
        if (!memcmp(h, "fmt ", 4)) {
            if (size < 16 || size > sizeof h || fread(h, 1, size, f) != size) return 0;
            int tag = le16(h);
            if (tag == 0xFFFE && size >= 26) tag = le16(h + 24); /* WAVE_FORMAT_EXTENSIBLE: sub-format GUID */
            *channels = le16(h + 2);
            *rate = (int)le32(h + 4);
            if (tag != 1 || le16(h + 14) != 16 || *channels < 1 || *channels > 2) return 0;
            fmt = 1;
            if (size & 1) fgetc(f);
        } else if (!memcmp(h, "data", 4)) {
            return fmt ? (size ? size : UINT32_MAX) : 0;
        } else if (fseek(f, (long)size + (size & 1), SEEK_CUR)) {
            return 0;
        }
    }
    return 0;
}

/* Calls this.getprogress("<percent>"); false when it threw. */
static int progress(JNIEnv *env, jobject self, jmethodID mid, int percent) {
    char buf[12];
    snprintf(buf, sizeof buf, "%d", percent);
    jstring s = (*env)->NewStringUTF(env, buf);
    if (!s) return 0;
    jobject r = (*env)->CallObjectMethod(env, self, mid, s);
    (*env)->DeleteLocalRef(env, s);
    if (r) (*env)->DeleteLocalRef(env, r);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL Java_com_multiplatform_jniconverter_ConvertMusic_ConvertToMp3(JNIEnv *env, jobject self,
        jstring wavPath, jstring mp3Path, jint sampleRate) {
    if (!wavPath || !mp3Path) return 0;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getprogress", "(Ljava/lang/String;)Ljava/lang/String;");
    if (!mid) return 0;
    const char *in = (*env)->GetStringUTFChars(env, wavPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    int ok = 0, created = 0, channels = 0, rate = 0;
    FILE *fi = NULL, *fo = NULL;
    shine_t enc = NULL;
    if (!in || !out || !(fi = fopen(in, "rb"))) goto done;
    uint32_t left = read_header(fi, &channels, &rate);
    /* The caller passes the WAV's own rate; a different one would change the pitch, so it is refused too. */
    int bitr = sampleRate >= 32000 ? 128 : 64;
    if (!left || rate != sampleRate || shine_check_config(sampleRate, bitr) < 0) goto done;
    long start = ftell(fi), total = left;
    if (left == UINT32_MAX && !fseek(fi, 0, SEEK_END)) { total = ftell(fi) - start; fseek(fi, start, SEEK_SET); }

    shine_config_t cfg;
    shine_set_config_mpeg_defaults(&cfg.mpeg);
    cfg.wave.channels = channels == 2 ? PCM_STEREO : PCM_MONO;
    cfg.wave.samplerate = sampleRate;
    cfg.mpeg.mode = channels == 2 ? STEREO : MONO;
    cfg.mpeg.bitr = bitr;
    if (!(enc = shine_initialise(&cfg)) || !(fo = fopen(out, "wb"))) goto done;
    created = 1;
    int per = shine_samples_per_pass(enc), shown = 0, written;
    size_t frame = (size_t)per * channels * 2, done_bytes = 0;
    unsigned char raw[SHINE_MAX_SAMPLES * 4];
    int16_t pcm[SHINE_MAX_SAMPLES * 2];
    unsigned char *mp3;
    if (!progress(env, self, mid, 0)) goto done;
    while (left) {
        size_t want = left < frame ? left : frame, n = fread(raw, 1, want, fi);
        if (n == 0) break;
        n &= ~(size_t)1;
        memset(pcm, 0, sizeof pcm);
        for (size_t i = 0; i < n / 2; i++) pcm[i] = (int16_t)le16(raw + 2 * i);
        mp3 = shine_encode_buffer_interleaved(enc, pcm, &written);
        if (written > 0 && fwrite(mp3, 1, written, fo) != (size_t)written) goto done;
        if (left != UINT32_MAX) left -= n < left ? n : left;
        done_bytes += n;
        int p = total > 0 ? (int)(done_bytes * 100 / total) : 0;
        if (p > 99) p = 99;
        if (p != shown && !progress(env, self, mid, shown = p)) goto done;
        if (n < want) break;
    }
    mp3 = shine_flush(enc, &written);
    if (written > 0 && fwrite(mp3, 1, written, fo) != (size_t)written) goto done;
    ok = fclose(fo) == 0;
    fo = NULL;
    if (ok) ok = progress(env, self, mid, 100);
done:
    if (enc) shine_close(enc);
    if (fi) fclose(fi);
    if (fo) fclose(fo);
    if (!ok && created) remove(out);
    if (in) (*env)->ReleaseStringUTFChars(env, wavPath, in);
    if (out) (*env)->ReleaseStringUTFChars(env, mp3Path, out);
    return ok;
}
