/*
 * Stand-in for the device's PSAM driver, built with gcc during the Maven build as libpsamdev.so
 * (PSAMhelper) and libpsamdev2.so (PSAMhelperV2) so that the PSAM calls run off the device; the
 * device supplies the real libraries. It is a slot that always holds a card: a reset answers with a
 * fixed ATR, each APDU with the command's own bytes followed by 90 00. PSAMhelperV2's answers come
 * framed as AA, length (two bytes), command, data, 55: the 4-byte header and 1-byte trailer that its
 * Java wrappers strip. Status results are 0 for success; a card check always finds the card.
 */
#include <jni.h>

#define HANDLE 1

static const jbyte ATR[] = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (jbyte) 0xC8, 0x40, 0x12, 0x00, (jbyte) 0x90, 0x00};

/* Puts the APDU's own bytes and 90 00 into out at offset at; their length, or -1 without room. */
static jint apdu(JNIEnv *env, jbyteArray send, jint sendLen, jbyteArray out, jint at, jint room)
{
    if (sendLen < 0 || sendLen + 2 > room)
        return -1;
    jbyte data[sendLen + 2];
    (*env)->GetByteArrayRegion(env, send, 0, sendLen, data);
    data[sendLen] = (jbyte) 0x90;
    data[sendLen + 1] = 0x00;
    (*env)->SetByteArrayRegion(env, out, at, sendLen + 2, data);
    return sendLen + 2;
}

/* Frames the n data bytes already at offset 4 of out; the frame's length. */
static jint frame(JNIEnv *env, jbyteArray out, jbyte cmd, jint n)
{
    jbyte head[] = {(jbyte) 0xAA, (jbyte) ((n + 1) >> 8), (jbyte) ((n + 1) & 0xFF), cmd};
    jbyte tail = 0x55;
    (*env)->SetByteArrayRegion(env, out, 0, 4, head);
    (*env)->SetByteArrayRegion(env, out, 4 + n, 1, &tail);
    return n + 5;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_OpenCard(JNIEnv *env, jclass c, jintArray fd, jint port)
{
    jint handle = HANDLE;
    (*env)->SetIntArrayRegion(env, fd, 0, 1, &handle);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CloseCard(JNIEnv *env, jclass c, jlong fd)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_ResetCard(JNIEnv *env, jclass c, jlong fd, jbyteArray atr, jintArray atrLen)
{
    jint len = sizeof ATR;
    if ((*env)->GetArrayLength(env, atr) < len)
        return -1;
    (*env)->SetByteArrayRegion(env, atr, 0, len, ATR);
    (*env)->SetIntArrayRegion(env, atrLen, 0, 1, &len);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CardApdu(JNIEnv *env, jclass c, jlong fd, jbyteArray send,
                                                                jint sendLen, jbyteArray recv, jintArray recvLen)
{
    jint len = apdu(env, send, sendLen, recv, 0, (*env)->GetArrayLength(env, recv));
    if (len < 0)
        return -1;
    (*env)->SetIntArrayRegion(env, recvLen, 0, 1, &len);
    return 0;
}

/* The timeout is taken, not applied: the stand-in answers at once. */
JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CardApduTimeOut(JNIEnv *env, jclass c, jlong fd, jbyteArray send,
                                                                       jint sendLen, jbyteArray recv, jintArray recvLen,
                                                                       jint timeOut)
{
    return Java_com_ixrorex_psam_PSAMhelper_CardApdu(env, c, fd, send, sendLen, recv, recvLen);
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelper_CheckCard(JNIEnv *env, jclass c, jlong fd)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_Open(JNIEnv *env, jclass c)
{
    return HANDLE;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_Close(JNIEnv *env, jclass c, jlong fd)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_OpenCard(JNIEnv *env, jclass c, jlong fd, jint slot)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CloseCard(JNIEnv *env, jclass c, jlong fd)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CheckCard(JNIEnv *env, jclass c, jlong fd)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_ResetCard(JNIEnv *env, jclass c, jlong fd, jint slot,
                                                                   jbyteArray atr, jint atrLen, jint size)
{
    if ((jint) sizeof ATR + 5 > atrLen)
        return -1;
    (*env)->SetByteArrayRegion(env, atr, 4, sizeof ATR, ATR);
    return frame(env, atr, 0x02, sizeof ATR);
}

JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_CardApdu(JNIEnv *env, jclass c, jlong fd, jbyteArray send,
                                                                  jint sendLen, jbyteArray recv, jint recvLen)
{
    jint len = apdu(env, send, sendLen, recv, 4, recvLen - 5);
    return len < 0 ? -1 : frame(env, recv, 0x03, len);
}
