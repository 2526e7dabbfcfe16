/*
 * Stand-in for the TonePrint audio encoder library (libTonePrintJNI), which can't be had: it
 * turns a preset's SYX file into a WAV file whose tones follow the file's bytes, one 20 ms tone
 * a byte (8 kHz, 16-bit mono). Returns 0, or non-zero when it cannot read or write.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define RATE 8000
#define SAMPLES_PER_BYTE (RATE / 50)

static void put32(FILE *out, uint32_t value) {
    for (int i = 0; i < 4; i++) fputc((value >> (8 * i)) & 0xff, out);
}

static void put16(FILE *out, uint16_t value) {
    fputc(value & 0xff, out);
    fputc(value >> 8, out);
}

static int encode(const char *presetPath, const char *wavePath) {
    FILE *in = fopen(presetPath, "rb");
    if (in == NULL) return 1;
    unsigned char data[65536];
    size_t count = fread(data, 1, sizeof data, in);
    fclose(in);
    if (count == 0) return 2;

    FILE *out = fopen(wavePath, "wb");
    if (out == NULL) return 3;
    uint32_t dataBytes = (uint32_t) (count * SAMPLES_PER_BYTE * 2);
    fwrite("RIFF", 1, 4, out);
    put32(out, 36 + dataBytes);
    fwrite("WAVEfmt ", 1, 8, out);
    put32(out, 16);
    put16(out, 1);
    put16(out, 1);
    put32(out, RATE);
    put32(out, RATE * 2);
    put16(out, 2);
    put16(out, 16);
    fwrite("data", 1, 4, out);
    put32(out, dataBytes);
    for (size_t i = 0; i < count; i++) {
        double frequency = 400.0 + data[i] * 12.0;
        for (int s = 0; s < SAMPLES_PER_BYTE; s++) {
            put16(out, (uint16_t) (int16_t) (12000 * sin(2 * M_PI * frequency * s / RATE)));
        }
    }
    return fclose(out) == 0 ? 0 : 4;
}

JNIEXPORT jint JNICALL Java_com_peldadex_performv_Preset_TonePrintFromJNI(JNIEnv *env, jobject self, jstring presetPath, jstring wavePath) {
    if (presetPath == NULL || wavePath == NULL) return 5;
    const char *preset = (*env)->GetStringUTFChars(env, presetPath, NULL);
    const char *wave = (*env)->GetStringUTFChars(env, wavePath, NULL);
    int result = encode(preset, wave);
    (*env)->ReleaseStringUTFChars(env, presetPath, preset);
    (*env)->ReleaseStringUTFChars(env, wavePath, wave);
    return result;
}
