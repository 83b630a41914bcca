/*
 * Stand-in for the native library "box-lib" (libbox-lib.so) that jp/dradania/box3dtool/GLBox3DTool.java
 * loads: the maker's 3-D box renderer is not to be had. This plain stand-in lets the GL view's Java
 * side run: it takes every call of GLBox3DTool and draws nothing.
 */
#include <jni.h>

#define BOX(name, ...) JNIEXPORT void JNICALL Java_jp_dradania_box3dtool_GLBox3DTool_##name( \
        JNIEnv *env, jobject self, __VA_ARGS__) { }

BOX(Initialize, jstring id)
BOX(Render, jstring id)
BOX(RemoveGL, jstring id)
BOX(SetWinsize, jint w, jint h, jstring id)
BOX(EulerRotationWithTranslation, jfloat rx, jfloat ry, jfloat rz, jfloat tx, jfloat ty, jfloat tz, jstring id)
BOX(RodriguesRotationWithTranslation, jfloat rx, jfloat ry, jfloat rz, jfloat tx, jfloat ty, jfloat tz, jstring id)
BOX(ClearGLView, jstring id)
BOX(ChangeBoxType, jint n, jstring id)
BOX(ChangeViewType, jint n, jstring id)
BOX(SetFullMode, jboolean b, jstring id)
