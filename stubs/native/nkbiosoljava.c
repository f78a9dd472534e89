/*
 * Stand-in for the vendor's native library nkbiosoljava: the JNI bridge.
 *
 * JNI_OnLoad registers, for every native method of the library's classes, a libffi closure
 * whose one handler boxes the arguments and hands the call to the Java dispatcher
 * com.welberel.biosol.StandInDispatcher (stubs/java), then unboxes its result. An exception
 * thrown there stays pending, so the Java caller gets it.
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

#define PACKAGE "com.welberel.biosol."
#define CLASS_COUNT 5

static const char *CLASSES[CLASS_COUNT] = {
	"BioLibrary", "WelberelFPBase", "WelberelFPCapture", "WelberelFPMultiCapture", "WelberelFPTemplate"
};

/* One native method: its call interface and its type letters, return type first (I Z D V L). */
typedef struct
{
	ffi_cif cif;
	char *letters;
	jint index;
} Native;

static jclass dispatcher, objectClass, integerClass, booleanClass, doubleClass;
static jmethodID dispatch, integerOf, booleanOf, doubleOf, intValue, booleanValue, doubleValue;

static ffi_type *ffiType(char letter)
{
	switch (letter)
	{
	case 'I': return &ffi_type_sint32;
	case 'Z': return &ffi_type_uint8;
	case 'D': return &ffi_type_double;
	case 'V': return &ffi_type_void;
	default: return &ffi_type_pointer;
	}
}

/* args: JNIEnv*, the object or class, then the method's parameters. */
static void handler(ffi_cif *cif, void *ret, void **args, void *data)
{
	Native *n = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	int count = (int) strlen(n->letters) - 1;
	jobjectArray boxed = (*env)->NewObjectArray(env, count, objectClass, NULL);
	for (int i = 0; i < count && boxed != NULL; i++)
	{
		void *arg = args[i + 2];
		jobject value;
		switch (n->letters[i + 1])
		{
		case 'I': value = (*env)->CallStaticObjectMethod(env, integerClass, integerOf, *(jint *) arg); break;
		case 'Z': value = (*env)->CallStaticObjectMethod(env, booleanClass, booleanOf, *(jboolean *) arg); break;
		case 'D': value = (*env)->CallStaticObjectMethod(env, doubleClass, doubleOf, *(jdouble *) arg); break;
		default: value = *(jobject *) arg;
		}
		(*env)->SetObjectArrayElement(env, boxed, i, value);
	}
	jobject result = NULL;
	if (!(*env)->ExceptionCheck(env))
		result = (*env)->CallStaticObjectMethod(env, dispatcher, dispatch, n->index, *(jobject *) args[1], boxed);
	int none = (*env)->ExceptionCheck(env) || result == NULL;
	switch (n->letters[0])
	{
	case 'V': break;
	case 'I': *(ffi_arg *) ret = (ffi_sarg) (none ? 0 : (*env)->CallIntMethod(env, result, intValue)); break;
	case 'Z': *(ffi_arg *) ret = none ? 0 : (*env)->CallBooleanMethod(env, result, booleanValue); break;
	case 'D': *(jdouble *) ret = none ? 0 : (*env)->CallDoubleMethod(env, result, doubleValue); break;
	default: *(jobject *) ret = result;
	}
}

static jclass globalClass(JNIEnv *env, const char *name)
{
	return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

/* Registers the closures of one class; rows holds name, descriptor and letters per method. */
static int registerClass(JNIEnv *env, jclass c, jobjectArray rows, jint *index)
{
	int count = (*env)->GetArrayLength(env, rows) / 3;
	JNINativeMethod *methods = calloc(count, sizeof *methods);
	for (int i = 0; i < count; i++)
	{
		char *text[3];
		for (int k = 0; k < 3; k++)
		{
			jstring s = (*env)->GetObjectArrayElement(env, rows, 3 * i + k);
			const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
			text[k] = strdup(chars);
			(*env)->ReleaseStringUTFChars(env, s, chars);
		}
		Native *n = malloc(sizeof *n);
		n->letters = text[2];
		n->index = (*index)++;
		int argc = (int) strlen(n->letters) + 1;
		ffi_type **types = malloc(argc * sizeof *types);
		types[0] = types[1] = &ffi_type_pointer;
		for (int k = 2; k < argc; k++)
			types[k] = ffiType(n->letters[k - 1]);
		void *code;
		ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
		if (closure == NULL || ffi_prep_cif(&n->cif, FFI_DEFAULT_ABI, argc, ffiType(n->letters[0]), types) != FFI_OK
				|| ffi_prep_closure_loc(closure, &n->cif, handler, n, code) != FFI_OK)
			return -1;
		methods[i].name = text[0];
		methods[i].signature = text[1];
		methods[i].fnPtr = code;
	}
	return (*env)->RegisterNatives(env, c, methods, count);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;

	/* Classes are looked up without running their static blocks, through the loader of the
	   class that loads this library. */
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
	jmethodID forName = (*env)->GetStaticMethodID(env, classClass, "forName",
			"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
	jobject loader = (*env)->CallObjectMethod(env, (*env)->FindClass(env, "com/welberel/biosol/BioLibrary"), getClassLoader);
	jclass classes[CLASS_COUNT + 1];
	char name[128];
	for (int i = 0; i <= CLASS_COUNT; i++)
	{
		strcpy(name, PACKAGE);
		strcat(name, i < CLASS_COUNT ? CLASSES[i] : "StandInDispatcher");
		classes[i] = (*env)->CallStaticObjectMethod(env, classClass, forName, (*env)->NewStringUTF(env, name), JNI_FALSE, loader);
		if ((*env)->ExceptionCheck(env))
			return JNI_ERR;
	}

	dispatcher = (*env)->NewGlobalRef(env, classes[CLASS_COUNT]);
	dispatch = (*env)->GetStaticMethodID(env, dispatcher, "dispatch", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	jmethodID natives = (*env)->GetStaticMethodID(env, dispatcher, "natives", "(Ljava/lang/Class;)[Ljava/lang/String;");
	objectClass = globalClass(env, "java/lang/Object");
	integerClass = globalClass(env, "java/lang/Integer");
	booleanClass = globalClass(env, "java/lang/Boolean");
	doubleClass = globalClass(env, "java/lang/Double");
	integerOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	booleanOf = (*env)->GetStaticMethodID(env, booleanClass, "valueOf", "(Z)Ljava/lang/Boolean;");
	doubleOf = (*env)->GetStaticMethodID(env, doubleClass, "valueOf", "(D)Ljava/lang/Double;");
	intValue = (*env)->GetMethodID(env, integerClass, "intValue", "()I");
	booleanValue = (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z");
	doubleValue = (*env)->GetMethodID(env, doubleClass, "doubleValue", "()D");
	if (dispatch == NULL || natives == NULL)
		return JNI_ERR;

	jint index = 0;
	for (int i = 0; i < CLASS_COUNT; i++)
	{
		jobjectArray rows = (*env)->CallStaticObjectMethod(env, dispatcher, natives, classes[i]);
		if ((*env)->ExceptionCheck(env) || registerClass(env, classes[i], rows, &index) != 0)
			return JNI_ERR;
	}
	return JNI_VERSION_1_8;
}
