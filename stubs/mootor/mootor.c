/*
 * Stand-in for the native game engine `mootor`, which is not part of this project. It implements
 * the native methods that the Java side calls and prints one line for each call with its
 * arguments (the frame update only when it ends the game). Its update ends the game once the back
 * button has reached it since the last init. It draws nothing, plays nothing and calls nothing
 * back.
 */
#include <jni.h>
#include <stdio.h>

#define SAY(...) (printf("mootor: " __VA_ARGS__), printf("\n"), fflush(stdout))
#define JAVABASE(name) JNIEXPORT void JNICALL Java_jallavo_mootor_gmc_JavaBase_##name
#define RENDERER(type, name) JNIEXPORT type JNICALL Java_jallavo_mootor_gmc_RenderWrapper_##name

static int backPressed = 0;

JAVABASE(mootorBackBtn)(JNIEnv *env, jobject self) { backPressed = 1; SAY("back"); }
JAVABASE(mootorBtnDown)(JNIEnv *env, jobject self, jint key) { SAY("key down %d", key); }
JAVABASE(mootorBtnUp)(JNIEnv *env, jobject self, jint key) { SAY("key up %d", key); }
JAVABASE(mootorOnPause)(JNIEnv *env, jobject self) { SAY("pause"); }
JAVABASE(mootorOnPause2)(JNIEnv *env, jobject self) { SAY("pause2"); }

RENDERER(void, mootorInit)(JNIEnv *env, jobject self, jstring apkPath)
{
	const char *path = (*env)->GetStringUTFChars(env, apkPath, NULL);
	backPressed = 0;
	SAY("init %s", path);
	(*env)->ReleaseStringUTFChars(env, apkPath, path);
}

RENDERER(jboolean, mootorUpdate)(JNIEnv *env, jobject self)
{
	if (!backPressed)
		return JNI_FALSE;
	SAY("update: game over");
	return JNI_TRUE;
}

RENDERER(void, mootorResize)(JNIEnv *env, jobject self, jint width, jint height) { SAY("resize %dx%d", width, height); }
RENDERER(void, mootorSetNavHidden)(JNIEnv *env, jclass cls, jint navHidden) { SAY("nav hidden %d", navHidden); }
RENDERER(void, mootorSetXperia)(JNIEnv *env, jobject self) { SAY("xperia"); }
RENDERER(void, mootorSetSpecialFlag)(JNIEnv *env, jobject self, jint flag) { SAY("special flag %d", flag); }
RENDERER(void, mootorDisableAdvanceMode)(JNIEnv *env, jobject self) { SAY("advance mode off"); }

JNIEXPORT void JNICALL Java_jallavo_mootor_gmc_TouchSurfaceView_mootorTouch(JNIEnv *env, jobject self,
		jint pointerId, jfloat x, jfloat y, jint state)
{
	SAY("touch %d at %.0f,%.0f %s", pointerId, x, y, state == 0 ? "down" : state == 1 ? "moved" : "up");
}
