/*
 * Stand-in for the native library "BVH" (libBVH.so) that ca/com/quaneza/BVHManager.java loads: the
 * maker's swing analysis library is not to be had. This plain replacement turns the MT sensor's swing
 * data into a BVH text and the swing points of BvhResult (GetBvhInfo), and computes from the BVH
 * frames the values that GolfSwingParam reads (AnalyzeSwingParamFromBvh). CreateBVH has no caller and
 * is left out.
 *
 * Swing data (this project's choice; the sensor stand-in sends it), little-endian:
 *   0-1 year, 2 month (1-12), 3 day, 4 hour, 5 minute, 6 second (the sensor's clock at the swing),
 *   7 handedness (0 right, 1 left),
 *   8.. frames at 200 Hz, 12 bytes each: int16 x, y, z, the waist position in 0.1 mm (x to the
 *   golfer's left, y up, z towards the ball), then int16 forward tilt, horizontal tilt and rotation
 *   of the waist in 0.01 degree (rotation turning to the golfer's left is positive).
 * BVH frame (10 values): Waist Xposition Yposition Zposition (cm) Zrotation (horizontal tilt)
 * Xrotation (forward tilt) Yrotation (rotation), then Zrotation Xrotation of each leg, whose foot
 * stays where it stood at the address.
 * Swing points, on the mirrored rotation of a left-hander: top = least rotation; finish (follow) =
 * most rotation after the top; down = the fastest turn between them; impact = the waist facing the
 * front again (rotation back to 0); address = the last still frame (under 10 deg/s) before the
 * backswing (which turns faster than 20 deg/s). The BVH frames run from 0.5 s before the address to
 * 0.5 s after the finish.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

#define HEADER 8
#define FRAME 12
#define FRAME_US 5000
#define COLS 10
#define STILL 20.0
#define MARGIN 100
#define HIP 10.0
#define LEG 90.0
#define DEG (180.0 / M_PI)

/* Change per second of x[i * stride] (n samples, dt apart) around sample i. */
static double speed(const double *x, int stride, int n, int i, double dt) {
    int a = i > 0 ? i - 1 : i, b = i < n - 1 ? i + 1 : i;
    return (x[b * stride] - x[a * stride]) / ((b - a) * dt);
}

/* Points on rotation r (right-handed sense) of n frames; returns 0 when no swing is found. */
static int points(const double *r, int n, double dt, int p[5]) {
    int i, top = 0, down, impact = -1, fin;
    for (i = 1; i < n; i++) if (r[i] < r[top]) top = i;
    if (top == 0 || top >= n - 1) return 0;
    fin = down = top + 1;
    for (i = top + 1; i < n; i++) if (r[i] > r[fin]) fin = i;
    for (i = top + 1; i <= fin; i++) {
        if (speed(r, 1, n, i, dt) > speed(r, 1, n, down, dt)) down = i;
        if (impact < 0 && r[i] >= 0) impact = i;
    }
    if (impact < 0) return 0;
    /* back from the top: past the slow turn at the top, then past the backswing until the waist is
       still; the rounded angles' speed wavers around STILL, so the backswing ends only well below it */
    for (i = top - 1; i > 0 && fabs(speed(r, 1, n, i, dt)) < STILL; i--);
    for (; i > 0 && fabs(speed(r, 1, n, i, dt)) >= STILL / 2; i--);
    p[0] = i; p[1] = top; p[2] = down; p[3] = impact; p[4] = fin;
    return 1;
}

static short le16(const unsigned char *b) { return (short) (b[0] | (b[1] << 8)); }

static void set(JNIEnv *env, jobject o, const char *name, const char *sig, jvalue v) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    (*env)->CallVoidMethodA(env, o, m, &v);
}

static void setInt(JNIEnv *env, jobject o, const char *name, int v) {
    jvalue j; j.i = v; set(env, o, name, "(I)V", j);
}

JNIEXPORT jbyteArray JNICALL Java_ca_com_quaneza_BVHManager_GetBvhInfo(JNIEnv *env, jobject self,
        jbyteArray data, jobject result) {
    jsize len = (*env)->GetArrayLength(env, data);
    int n = (len - HEADER) / FRAME, i, k, p[5], s0, e0, lefty;
    double dt = FRAME_US / 1e6, *v, *r, legY, feet[2][2];
    unsigned char *b;
    char *text, *t;
    jbyteArray out = NULL;
    jvalue j;
    if (len < HEADER + 3 * FRAME || (len - HEADER) % FRAME != 0) return NULL;
    b = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    lefty = b[7] != 0;
    v = malloc(sizeof(double) * 6 * n);
    r = malloc(sizeof(double) * n);
    for (i = 0; i < n; i++) {
        for (k = 0; k < 6; k++) v[i * 6 + k] = le16(b + HEADER + i * FRAME + k * 2) / 100.0;
        r[i] = lefty ? -v[i * 6 + 5] : v[i * 6 + 5];
    }
    if (points(r, n, dt, p)) {
        s0 = p[0] > MARGIN ? p[0] - MARGIN : 0;
        e0 = p[4] + MARGIN < n ? p[4] + MARGIN : n - 1;
        setInt(env, result, "setStartPos", s0 * FRAME_US);
        setInt(env, result, "setEndtPos", e0 * FRAME_US);
        setInt(env, result, "setAddressTimeUs", p[0] * FRAME_US);
        setInt(env, result, "setTopTimeUs", p[1] * FRAME_US);
        setInt(env, result, "setDownTimeUs", p[2] * FRAME_US);
        setInt(env, result, "setImpactTimeUs", p[3] * FRAME_US);
        setInt(env, result, "setFollowTimeUs", p[4] * FRAME_US);
        j.d = (double) p[3] * FRAME_US; set(env, result, "setSync_us", "(D)V", j);
        j.z = (jboolean) lefty; set(env, result, "setLefty", "(Z)V", j);
        j.s = le16(b); set(env, result, "setYear", "(S)V", j);
        j.c = b[2]; set(env, result, "setMonth", "(C)V", j);
        j.c = b[3]; set(env, result, "setDay", "(C)V", j);
        j.c = b[4]; set(env, result, "setHour", "(C)V", j);
        j.c = b[5]; set(env, result, "setMinute", "(C)V", j);
        j.c = b[6]; set(env, result, "setSecond", "(C)V", j);

        /* feet under the hips at the address */
        legY = v[p[0] * 6 + 1] - LEG;
        for (k = 0; k < 2; k++) {
            double a = v[p[0] * 6 + 5] / DEG, o = k == 0 ? HIP : -HIP;
            feet[k][0] = v[p[0] * 6] + o * cos(a);
            feet[k][1] = v[p[0] * 6 + 2] - o * sin(a);
        }
        t = text = malloc(512 + (size_t) (e0 - s0 + 1) * COLS * 16);
        t += sprintf(t, "HIERARCHY\nROOT Waist\n{\n\tOFFSET 0.00 0.00 0.00\n"
                "\tCHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n");
        for (k = 0; k < 2; k++)
            t += sprintf(t, "\tJOINT %sLeg\n\t{\n\t\tOFFSET %.2f 0.00 0.00\n\t\tCHANNELS 2 Zrotation Xrotation\n"
                    "\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0.00 %.2f 0.00\n\t\t}\n\t}\n",
                    k == 0 ? "Left" : "Right", k == 0 ? HIP : -HIP, -LEG);
        t += sprintf(t, "}\nMOTION\nFrames: %d\nFrame Time: %.6f\n", e0 - s0 + 1, dt);
        for (i = s0; i <= e0; i++) {
            double *f = v + i * 6;
            t += sprintf(t, "%.4f\t%.4f\t%.4f\t%.4f\t%.4f\t%.4f", f[0], f[1], f[2], f[4], f[3], f[5]);
            for (k = 0; k < 2; k++) {
                double a = f[5] / DEG, o = k == 0 ? HIP : -HIP;
                double dx = feet[k][0] - (f[0] + o * cos(a)), dy = legY - f[1], dz = feet[k][1] - (f[2] - o * sin(a));
                t += sprintf(t, "\t%.4f\t%.4f", atan2(dx, -dy) * DEG - f[4], atan2(dz, -dy) * DEG - f[3]);
            }
            *t++ = '\n';
        }
        out = (*env)->NewByteArray(env, (jsize) (t - text));
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) (t - text), (jbyte *) text);
        free(text);
    }
    free(v);
    free(r);
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) b, JNI_ABORT);
    return out;
}

/* Speed (per second) of column c of the BVH frames at frame i, times sign s. */
static double colSpeed(const double *f, int n, int c, double s, int i, double dt) {
    return s * speed(f + c, COLS, n, i, dt);
}

/*
 * Returns 210 values and then the rotation speed (deg/s) of each frame from the address to the finish.
 * Index k below is GolfSwingParam's param[k], i.e. out[k - 1]: angles (deg) forward, horizontal,
 * rotation at the address 1-3, top 4-6, front (rotation back to 0) 7-9, fastest turn 10-12, finish
 * 19-21; peak angular speeds of the downswing 31-33 (for the rotation: the fastest turn); speed at the
 * front minus that peak 34-36; speed at the finish 37-39; max, min and width of forward tilt 64-66,
 * horizontal tilt 67-69, rotation 70-72; mean rotational acceleration from the top to the fastest turn
 * 128 (deg/s^2); times (ms) address-top 135, top-fastest turn 136, fastest turn-finish 137, top-front
 * 138, front-finish 139; waist movement (cm: towards the trailing side, forwards, up) address-top
 * 196-198, top-front 199-201, front-finish 202-204. Others are 0. A left-hander's horizontal tilt,
 * rotation and sideways movement are mirrored. An empty array means the frames hold no swing.
 */
JNIEXPORT jdoubleArray JNICALL Java_ca_com_quaneza_BVHManager_AnalyzeSwingParamFromBvh(JNIEnv *env,
        jobject self, jdoubleArray bvh, jdouble rate, jint addr, jint top, jint fin, jboolean lefty) {
    int n = (*env)->GetArrayLength(env, bvh) / COLS, i, k, front = -1, peak = top, cnt = fin - addr + 1;
    int col[3] = {4, 3, 5}, at[5], seg[4];
    double dt = 1.0 / rate, s = lefty ? -1.0 : 1.0, *f, *p;
    jdoubleArray out;
    if (addr < 0 || top <= addr || fin <= top || fin >= n) return (*env)->NewDoubleArray(env, 0);
    f = (*env)->GetDoubleArrayElements(env, bvh, NULL);
    for (i = top; i <= fin; i++) {
        if (colSpeed(f, n, 5, s, i, dt) > colSpeed(f, n, 5, s, peak, dt)) peak = i;
        if (front < 0 && s * f[i * COLS + 5] >= 0) front = i;
    }
    p = calloc(210 + cnt, sizeof(double));
    if (front >= 0) {
        at[0] = addr; at[1] = top; at[2] = front; at[3] = peak; at[4] = fin;
        seg[0] = addr; seg[1] = top; seg[2] = front; seg[3] = fin;
        for (k = 0; k < 3; k++) {
            double sk = k == 0 ? 1 : s, hi = -1e9, lo = 1e9, pk = 0, fr = colSpeed(f, n, col[k], sk, front, dt);
            for (i = 0; i < 5; i++) p[(i == 4 ? 18 : i * 3) + k] = sk * f[at[i] * COLS + col[k]];
            for (i = addr; i <= fin; i++) {
                double x = sk * f[i * COLS + col[k]], w = fabs(colSpeed(f, n, col[k], sk, i, dt));
                if (x > hi) hi = x;
                if (x < lo) lo = x;
                if (i >= top && w > pk) pk = w;
            }
            p[30 + k] = k == 2 ? colSpeed(f, n, 5, s, peak, dt) : pk;
            p[33 + k] = fr - p[30 + k];
            p[36 + k] = colSpeed(f, n, col[k], sk, fin, dt);
            p[63 + k * 3] = hi;
            p[64 + k * 3] = lo;
            p[65 + k * 3] = hi - lo;
        }
        p[127] = p[32] / ((peak > top ? peak - top : 1) * dt);
        p[134] = (top - addr) * dt * 1000;
        p[135] = (peak - top) * dt * 1000;
        p[136] = (fin - peak) * dt * 1000;
        p[137] = (front - top) * dt * 1000;
        p[138] = (fin - front) * dt * 1000;
        for (i = 0; i < 3; i++) {
            const double *a = f + seg[i] * COLS, *b = f + seg[i + 1] * COLS;
            p[195 + i * 3] = -s * (b[0] - a[0]);
            p[196 + i * 3] = b[2] - a[2];
            p[197 + i * 3] = b[1] - a[1];
        }
        for (i = 0; i < cnt; i++) p[210 + i] = colSpeed(f, n, 5, s, addr + i, dt);
    }
    out = (*env)->NewDoubleArray(env, front >= 0 ? 210 + cnt : 0);
    if (front >= 0) (*env)->SetDoubleArrayRegion(env, out, 0, 210 + cnt, p);
    free(p);
    (*env)->ReleaseDoubleArrayElements(env, bvh, f, JNI_ABORT);
    return out;
}
