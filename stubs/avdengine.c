/*
 * Stand-in for the native audio/video engine behind cn.priladex.avd: the C++ library that the
 * Java `native` methods belong to, which talks to a media server, can't be had. This file is not
 * that engine. It implements the JNI functions that the library calls and keeps plain state:
 * the engine flag, rooms by id (their self user, users, microphone, mute and monitor flags,
 * recorders), importers, livecasts and the fake capturers. It calls back the Java listeners it is
 * handed, so every result comes from the caller's input. No media processing, no network.
 * The Maven build compiles it into libavdengine.so, which AVDEngine loads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(cls, name) JNICALL Java_cn_priladex_avd_##cls##_##name

#define DEVICE_STATUS "cn/priladex/avd/Device$DeviceStatus"
#define LIVE_STATUS "cn/priladex/avd/Livecast$LivecastStatus"

enum {
    AVD_OK = 0,
    AVD_NOT_WORKING = 1001,
    AVD_BAD_PARAM = 1002,
    AVD_NOT_FOUND = 1003,
    AVD_EXISTS = 1004,
    AVD_BAD_STATE = 1005,
    AVD_IO = 1006,
    AVD_NO_MEMORY = 1007,
    AVD_NOT_SUPPORTED = 1009,
};

/* Device.DeviceStatus and Livecast.LivecastStatus ordinals */
enum { mic_closed, mic_published };
enum { lc_init, lc_connecting, lc_livecast, lc_dialogue, lc_reconnecting };
/* what a recorder takes of the captured audio */
enum { rec_none, rec_all, rec_all_without_me, rec_user };
/* AVImporter.Listener.onStatus once joined */
#define IMPORTER_JOINED 1
#define LC_OPTIONS 16

typedef struct user {
    char *id;
    jobject obj; /* global ref of the User */
    int mic;
    struct user *next;
} user;

typedef struct recorder {
    char *id;
    FILE *file;
    jobject out; /* StreamOutListener handle, owned by the Java side */
    int audio;
    char *audio_user;
    char *video;
    struct recorder *next;
} recorder;

typedef struct room {
    char *id;
    user *self;
    user *users; /* created through AVDOutgoing, in creation order */
    recorder *recorders;
    int mic, mute_mic, mute_spk, monitor;
    jobject audio_listener, mixer; /* MAudio's listener handle, owned by the Java side */
    struct room *next;
} room;

/* Java objects keep these as their nativeobj; rooms are looked up by id on each call. */
typedef struct holder {
    char *room_id;
} holder;

typedef struct importer {
    holder h;
    char *user_id; /* the joined user */
    jobject listener;
    int audio, video;
} importer;

typedef struct livecast {
    holder h;
    int broadcaster, status;
    jobject listener;
    jlong video;
    int mute, camera;
    char *options[LC_OPTIONS];
    char *watched; /* the broadcaster a viewer watches */
} livecast;

static JavaVM *g_vm;
static int g_working;
static int g_generation; /* counts inits: a result belongs to the init that is still working */
static char *g_server;
static room *g_rooms;
static FILE *g_log;
static jobject g_outgoing_listener;
static int g_audio_running;
static int g_outgoing, g_audio_capturer, g_video_capturer; /* their addresses are the handles */

/* ---------------------------------------------------------------- helpers */

static void avd_log(const char *fn) {
    static const char prefix[] = "Java_cn_priladex_avd_";
    if (!g_log)
        return;
    if (!strncmp(fn, prefix, sizeof(prefix) - 1))
        fn += sizeof(prefix) - 1;
    fprintf(g_log, "%s\n", fn);
    fflush(g_log);
}
#define LOG() avd_log(__func__)

static char *dup_str(JNIEnv *env, jstring s) {
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static int empty(const char *s) { return !s || !*s; }

static int same(const char *a, const char *b) { return a && b && !strcmp(a, b); }

static jstring jstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static jlong field_long(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jlong v = (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, "nativeobj", "J"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* Calls a void method of a Java listener by name; nothing more once an exception is pending. */
static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj || (*env)->ExceptionCheck(env))
        return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!m)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
}

static jobject enum_value(JNIEnv *env, const char *cls_name, int ordinal) {
    char sig[128];
    snprintf(sig, sizeof(sig), "()[L%s;", cls_name);
    jclass cls = (*env)->FindClass(env, cls_name);
    jobjectArray values = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "values", sig));
    jobject v = (*env)->GetObjectArrayElement(env, values, ordinal);
    (*env)->DeleteLocalRef(env, values);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jlong new_ref(JNIEnv *env, jobject obj) { return obj ? (jlong)(*env)->NewGlobalRef(env, obj) : 0; }

static void free_ref(JNIEnv *env, jlong handle) {
    if (handle)
        (*env)->DeleteGlobalRef(env, (jobject)handle);
}

/* ---------------------------------------------------------------- rooms */

static room *room_find(const char *id, int create) {
    room *r;
    if (!id)
        return NULL;
    for (r = g_rooms; r; r = r->next)
        if (!strcmp(r->id, id))
            return r;
    if (!create)
        return NULL;
    r = calloc(1, sizeof(room));
    r->id = strdup(id);
    r->next = g_rooms;
    g_rooms = r;
    return r;
}

static void user_free(JNIEnv *env, user *u) {
    if (!u)
        return;
    (*env)->DeleteGlobalRef(env, u->obj);
    free(u->id);
    free(u);
}

static jstring user_id(JNIEnv *env, jobject userObj) {
    jclass cls = (*env)->GetObjectClass(env, userObj);
    jstring id = (*env)->CallObjectMethod(env, userObj,
            (*env)->GetMethodID(env, cls, "getUserId", "()Ljava/lang/String;"));
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static user *user_new(JNIEnv *env, char *id, jobject userObj) {
    user *u = calloc(1, sizeof(user));
    u->id = id;
    u->obj = (*env)->NewGlobalRef(env, userObj);
    return u;
}

static user *user_find(room *r, const char *id) {
    user *u;
    if (!r || !id)
        return NULL;
    if (r->self && !strcmp(r->self->id, id))
        return r->self;
    for (u = r->users; u; u = u->next)
        if (!strcmp(u->id, id))
            return u;
    return NULL;
}

static void recorder_free(recorder *rec) {
    if (rec->file)
        fclose(rec->file);
    free(rec->id);
    free(rec->audio_user);
    free(rec->video);
    free(rec);
}

static void room_free(JNIEnv *env, room *r) {
    user_free(env, r->self);
    while (r->users) {
        user *u = r->users;
        r->users = u->next;
        user_free(env, u);
    }
    while (r->recorders) {
        recorder *rec = r->recorders;
        r->recorders = rec->next;
        recorder_free(rec);
    }
    free(r->id);
    free(r);
}

/* The room of a module (MAudio, MLocalRecord, MUserManager): its nativeobj is the Room's holder. */
static room *module_room(JNIEnv *env, jobject module) {
    holder *h = (holder *)field_long(env, module);
    return h ? room_find(h->room_id, 1) : NULL;
}

/* A Room's, an importer's or a livecast's native object: 0 while the engine does not work. */
static void *holder_new(JNIEnv *env, jstring roomId, size_t size) {
    if (!g_working || !roomId)
        return NULL;
    holder *h = calloc(1, size);
    h->room_id = dup_str(env, roomId);
    return h;
}

static recorder *recorder_find(room *r, const char *id) {
    recorder *rec;
    for (rec = r ? r->recorders : NULL; rec; rec = rec->next)
        if (same(rec->id, id))
            return rec;
    return NULL;
}

/* ---------------------------------------------------------------- engine */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

typedef struct init_result {
    jobject listener;
    int generation;
} init_result;

static void *engine_init_result(void *arg) {
    init_result *res = arg;
    JNIEnv *env;
    /* The Java side keeps its callback only after nativeinitEngine returns. */
    usleep(100 * 1000);
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL) == JNI_OK) {
        if (__atomic_load_n(&g_generation, __ATOMIC_SEQ_CST) == res->generation)
            call(env, res->listener, "onEngineInitResult", "(I)V", AVD_OK);
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, res->listener);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(res);
    return NULL;
}

JNIEXPORT jint JNI(AVImporter, nativeinitEngine)(JNIEnv *env, jclass cls, jobject listener,
        jstring serverUri, jstring appKey, jstring appSecret) {
    LOG();
    char *uri = dup_str(env, serverUri), *key = dup_str(env, appKey), *secret = dup_str(env, appSecret);
    int ret = empty(uri) || empty(key) || empty(secret) ? AVD_BAD_PARAM : AVD_OK;
    free(key);
    free(secret);
    if (ret) {
        free(uri);
        return ret;
    }
    pthread_t thread;
    init_result *res = malloc(sizeof(init_result));
    res->listener = (*env)->NewGlobalRef(env, listener);
    res->generation = __atomic_add_fetch(&g_generation, 1, __ATOMIC_SEQ_CST);
    if (pthread_create(&thread, NULL, engine_init_result, res)) {
        (*env)->DeleteGlobalRef(env, res->listener);
        free(res);
        free(uri);
        return AVD_NO_MEMORY;
    }
    pthread_detach(thread);
    free(g_server);
    g_server = uri;
    g_working = 1;
    return AVD_OK;
}

JNIEXPORT jint JNI(AVImporter, nativeuninitEngine)(JNIEnv *env, jclass cls) {
    LOG();
    if (!g_working)
        return AVD_NOT_WORKING;
    while (g_rooms) {
        room *r = g_rooms;
        g_rooms = r->next;
        room_free(env, r);
    }
    free(g_server);
    g_server = NULL;
    g_working = 0;
    __atomic_add_fetch(&g_generation, 1, __ATOMIC_SEQ_CST);
    return AVD_OK;
}

JNIEXPORT jboolean JNI(AVImporter, nativeisEngineWorking)(JNIEnv *env, jclass cls) {
    LOG();
    return g_working;
}

JNIEXPORT jstring JNI(AVDEngine, nativegetErrorMessage)(JNIEnv *env, jclass cls, jint code) {
    LOG();
    const char *text;
    switch (code) {
    case AVD_OK: text = "ok"; break;
    case -1: text = "invalid argument"; break;
    case AVD_NOT_WORKING: text = "engine not initialized"; break;
    case AVD_BAD_PARAM: text = "invalid parameter"; break;
    case AVD_NOT_FOUND: text = "not found"; break;
    case AVD_EXISTS: text = "already exists"; break;
    case AVD_BAD_STATE: text = "not allowed in this state"; break;
    case AVD_IO: text = "file error"; break;
    case AVD_NO_MEMORY: text = "out of resources"; break;
    case AVD_NOT_SUPPORTED: text = "not supported"; break;
    default: text = "unknown error"; break;
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNI(AVDEngine, nativesetLogParams)(JNIEnv *env, jclass cls, jstring path, jstring filekey) {
    char *dir = dup_str(env, path), *key = dup_str(env, filekey);
    int ret = AVD_BAD_PARAM;
    if (!empty(dir) && !empty(key)) {
        char *name = malloc(strlen(dir) + strlen(key) + 6);
        sprintf(name, "%s/%s.log", dir, key);
        FILE *f = fopen(name, "a");
        free(name);
        ret = AVD_IO;
        if (f) {
            if (g_log)
                fclose(g_log);
            g_log = f;
            ret = AVD_OK;
        }
    }
    free(dir);
    free(key);
    LOG();
    return ret;
}

/* ---------------------------------------------------------------- listeners */

#define LISTENER_FUNCS(cls)                                                                      \
    JNIEXPORT jlong JNI(cls, nativeCreateListener)(JNIEnv *env, jclass c, jobject listener) {     \
        LOG();                                                                                    \
        return new_ref(env, listener);                                                            \
    }                                                                                             \
    JNIEXPORT void JNI(cls, nativeFreeListener)(JNIEnv *env, jclass c, jlong handle) {            \
        LOG();                                                                                    \
        free_ref(env, handle);                                                                    \
    }
LISTENER_FUNCS(AVImporter)
LISTENER_FUNCS(Livecast)

JNIEXPORT jlong JNI(MLocalRecord, nativeCreateStreamOutListener)(JNIEnv *env, jclass c, jobject out) {
    LOG();
    return new_ref(env, out);
}

JNIEXPORT void JNI(MLocalRecord, nativeFreeStreamOutListener)(JNIEnv *env, jclass c, jlong handle) {
    LOG();
    free_ref(env, handle);
}

/* ---------------------------------------------------------------- AVImporter */

JNIEXPORT jlong JNI(AVImporter, nativeobtain)(JNIEnv *env, jclass cls, jstring roomId) {
    LOG();
    return (jlong)holder_new(env, roomId, sizeof(importer));
}

/* The joined user leaves the room. */
JNIEXPORT void JNI(AVImporter, nativerelease)(JNIEnv *env, jclass cls, jlong handle) {
    LOG();
    importer *imp = (importer *)handle;
    if (!imp)
        return;
    room *r = room_find(imp->h.room_id, 0);
    if (r && r->self && same(r->self->id, imp->user_id)) {
        user_free(env, r->self);
        r->self = NULL;
    }
    free(imp->h.room_id);
    free(imp->user_id);
    free(imp);
}

static importer *importer_of(JNIEnv *env, jobject thiz) { return (importer *)field_long(env, thiz); }

JNIEXPORT jint JNI(AVImporter, nativesetListener)(JNIEnv *env, jobject thiz, jlong handle) {
    LOG();
    importer *imp = importer_of(env, thiz);
    if (!imp)
        return AVD_BAD_STATE;
    imp->listener = (jobject)handle;
    return AVD_OK;
}

JNIEXPORT jint JNI(AVImporter, nativejoin)(JNIEnv *env, jobject thiz, jobject userObj) {
    LOG();
    importer *imp = importer_of(env, thiz);
    if (!imp)
        return AVD_BAD_STATE;
    if (!g_working)
        return AVD_NOT_WORKING;
    if (!userObj)
        return AVD_BAD_PARAM;
    char *id = dup_str(env, user_id(env, userObj));
    if (empty(id)) {
        free(id);
        return AVD_BAD_PARAM;
    }
    room *r = room_find(imp->h.room_id, 1);
    user_free(env, r->self);
    r->self = user_new(env, id, userObj);
    free(imp->user_id);
    imp->user_id = strdup(id);
    call(env, imp->listener, "onJoinResult", "(I)V", AVD_OK);
    call(env, imp->listener, "onStatus", "(I)V", IMPORTER_JOINED);
    return AVD_OK;
}

JNIEXPORT jboolean JNI(AVImporter, nativeisWorking)(JNIEnv *env, jobject thiz) {
    LOG();
    importer *imp = importer_of(env, thiz);
    return imp && imp->user_id;
}

JNIEXPORT jint JNI(AVImporter, nativeenableAudio)(JNIEnv *env, jobject thiz, jboolean enable) {
    LOG();
    importer *imp = importer_of(env, thiz);
    if (!imp)
        return AVD_BAD_STATE;
    imp->audio = enable;
    return AVD_OK;
}

JNIEXPORT jint JNI(AVImporter, nativeenableVideo)(JNIEnv *env, jobject thiz, jboolean enable) {
    LOG();
    importer *imp = importer_of(env, thiz);
    if (!imp)
        return AVD_BAD_STATE;
    imp->video = enable;
    return AVD_OK;
}

/* A frame is taken once the importer has joined with that media enabled; else onError. */
static jint import_frame(JNIEnv *env, jobject thiz, int video) {
    importer *imp = importer_of(env, thiz);
    if (!imp)
        return AVD_BAD_STATE;
    if (imp->user_id && (video ? imp->video : imp->audio))
        return AVD_OK;
    call(env, imp->listener, "onError", "(I)V", AVD_BAD_STATE);
    return AVD_BAD_STATE;
}

JNIEXPORT jint JNI(AVImporter, nativeinputPCMFrame)(JNIEnv *env, jobject thiz, jlong handle,
        jint timestamp, jint sample_rate, jbyteArray data, jint nsamples) {
    LOG();
    return import_frame(env, thiz, 0);
}

JNIEXPORT jint JNI(AVImporter, nativeinputAACFrame)(JNIEnv *env, jobject thiz, jlong handle,
        jint timestamp, jint sample_rate, jbyteArray data, jint length, jint profile) {
    LOG();
    return import_frame(env, thiz, 0);
}

JNIEXPORT jint JNI(AVImporter, nativeinputRAWFrame)(JNIEnv *env, jobject thiz, jlong handle,
        jint fourcctype, jint timestamp, jint width, jbyteArray data, jint length, jint height,
        jboolean isKeyFrame) {
    LOG();
    return import_frame(env, thiz, 1);
}

JNIEXPORT jint JNI(AVImporter, nativeinput264Frame)(JNIEnv *env, jobject thiz, jlong handle,
        jint timestamp, jint width, jbyteArray data, jint length) {
    LOG();
    return import_frame(env, thiz, 1);
}

/* ---------------------------------------------------------------- AVDOutgoing */

JNIEXPORT jlong JNI(AVDOutgoing, nativegetAVDOutgoing)(JNIEnv *env, jclass cls) {
    LOG();
    return (jlong)&g_outgoing;
}

JNIEXPORT jlong JNI(AVDOutgoing, nativeCreateListener)(JNIEnv *env, jobject thiz, jobject listener) {
    LOG();
    g_outgoing_listener = (jobject)new_ref(env, listener);
    return (jlong)g_outgoing_listener;
}

JNIEXPORT void JNI(AVDOutgoing, nativeFreeListener)(JNIEnv *env, jobject thiz, jlong handle) {
    LOG();
    if ((jobject)handle == g_outgoing_listener)
        g_outgoing_listener = NULL;
    free_ref(env, handle);
}

JNIEXPORT jint JNI(AVDOutgoing, nativecreateOutgoingUser)(JNIEnv *env, jobject thiz, jstring roomId,
        jobject userObj, jstring address, jstring loginName, jstring datas) {
    LOG();
    char *rid = dup_str(env, roomId), *id = NULL;
    jstring jid = NULL;
    int ret = AVD_NOT_WORKING;
    if (g_working) {
        jid = user_id(env, userObj);
        id = dup_str(env, jid);
        room *r = empty(rid) || empty(id) ? NULL : room_find(rid, 1);
        ret = !r ? AVD_BAD_PARAM : user_find(r, id) ? AVD_EXISTS : AVD_OK;
        if (!ret) {
            user **tail = &r->users;
            while (*tail)
                tail = &(*tail)->next;
            *tail = user_new(env, id, userObj);
            id = NULL;
        }
    }
    call(env, g_outgoing_listener, "onCreateOutgoingUser",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", ret, roomId, jid, address);
    free(rid);
    free(id);
    return ret;
}

JNIEXPORT jint JNI(AVDOutgoing, nativedestoryOutgoingUser)(JNIEnv *env, jobject thiz, jstring roomId,
        jstring userId, jstring address) {
    LOG();
    char *rid = dup_str(env, roomId), *id = dup_str(env, userId);
    room *r = room_find(rid, 0);
    user **p = r ? &r->users : NULL;
    while (p && *p && !same((*p)->id, id))
        p = &(*p)->next;
    int ret = p && *p ? AVD_OK : AVD_NOT_FOUND;
    if (!ret) {
        user *u = *p;
        *p = u->next;
        user_free(env, u);
    }
    call(env, g_outgoing_listener, "onDestoryOutgoingUser",
            "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", ret, roomId, userId, address);
    free(rid);
    free(id);
    return ret;
}

JNIEXPORT jint JNI(AVDOutgoing, nativegetOutgoingUsers)(JNIEnv *env, jobject thiz, jstring roomId) {
    LOG();
    char *rid = dup_str(env, roomId);
    room *r = room_find(rid, 0);
    free(rid);
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    for (user *u = r ? r->users : NULL; u; u = u->next)
        (*env)->CallBooleanMethod(env, list, add, u->obj);
    call(env, g_outgoing_listener, "onGetOutgoingUsers", "(ILjava/lang/String;Ljava/util/List;)V",
            AVD_OK, roomId, list);
    return AVD_OK;
}

/* ---------------------------------------------------------------- Room and its modules */

JNIEXPORT jlong JNI(Room, nativeobtain)(JNIEnv *env, jclass cls, jstring roomId) {
    LOG();
    holder *h = holder_new(env, roomId, sizeof(holder));
    if (h)
        room_find(h->room_id, 1);
    return (jlong)h;
}

JNIEXPORT void JNI(Room, nativerelease)(JNIEnv *env, jclass cls, jlong handle) {
    LOG();
    holder *h = (holder *)handle;
    if (h) {
        free(h->room_id);
        free(h);
    }
}

/* Every module of a room shares the Room's holder. */
#define MODULE_GETTER(name)                                                                       \
    JNIEXPORT jlong JNI(Room, nativegetM##name)(JNIEnv *env, jobject thiz) {                      \
        LOG();                                                                                    \
        return field_long(env, thiz);                                                             \
    }
MODULE_GETTER(UserManager)
MODULE_GETTER(Chat)
MODULE_GETTER(Audio)
MODULE_GETTER(Video)
MODULE_GETTER(Screen)
MODULE_GETTER(LocalRecord)

JNIEXPORT jobject JNI(MUserManager, nativegetUser)(JNIEnv *env, jobject thiz, jstring userId) {
    LOG();
    char *id = dup_str(env, userId);
    user *u = user_find(module_room(env, thiz), id);
    free(id);
    return u ? (*env)->NewLocalRef(env, u->obj) : NULL;
}

JNIEXPORT jstring JNI(MUserManager, nativegetSelfUserId)(JNIEnv *env, jobject thiz) {
    LOG();
    room *r = module_room(env, thiz);
    return r && r->self ? jstr(env, r->self->id) : NULL;
}

/* ---------------------------------------------------------------- MAudio */

static void mic_notify(JNIEnv *env, room *r, int status, const char *userId) {
    jobject s = enum_value(env, DEVICE_STATUS, status);
    jstring id = jstr(env, userId);
    call(env, r->audio_listener, "onMicrophoneStatusNotify",
            "(L" DEVICE_STATUS ";Ljava/lang/String;)V", s, id);
}

JNIEXPORT jlong JNI(MAudio, nativeCreateListener)(JNIEnv *env, jobject thiz, jobject listener) {
    LOG();
    room *r = module_room(env, thiz);
    jlong ref = new_ref(env, listener);
    if (r)
        r->audio_listener = (jobject)ref;
    return ref;
}

JNIEXPORT void JNI(MAudio, nativeFreeListener)(JNIEnv *env, jobject thiz, jlong handle) {
    LOG();
    room *r = module_room(env, thiz);
    if (r && r->audio_listener == (jobject)handle)
        r->audio_listener = NULL;
    if (r && r->mixer == (jobject)handle)
        r->mixer = NULL;
    free_ref(env, handle);
}

static jint set_mic(JNIEnv *env, jobject thiz, int status, const char *result) {
    room *r = module_room(env, thiz);
    if (!r)
        return AVD_BAD_STATE;
    r->mic = status;
    call(env, r->audio_listener, result, "(I)V", AVD_OK);
    mic_notify(env, r, status, r->self ? r->self->id : NULL);
    return AVD_OK;
}

JNIEXPORT jint JNI(MAudio, nativeopenMicrophone)(JNIEnv *env, jobject thiz) {
    LOG();
    return set_mic(env, thiz, mic_published, "onOpenMicrophoneResult");
}

JNIEXPORT jint JNI(MAudio, nativecloseMicrophone)(JNIEnv *env, jobject thiz) {
    LOG();
    return set_mic(env, thiz, mic_closed, "onCloseMicrophoneResult");
}

JNIEXPORT jobject JNI(MAudio, nativegetMicrophoneStatus)(JNIEnv *env, jobject thiz) {
    LOG();
    room *r = module_room(env, thiz);
    return enum_value(env, DEVICE_STATUS, r ? r->mic : mic_closed);
}

/* The room's flags: mute microphone, mute speaker, monitor audio level. */
#define ROOM_FLAG(flag, on, off, is)                                                              \
    JNIEXPORT jint JNI(MAudio, on)(JNIEnv *env, jobject thiz) {                                   \
        LOG();                                                                                    \
        room *r = module_room(env, thiz);                                                         \
        return r ? (r->flag = 1, AVD_OK) : AVD_BAD_STATE;                                         \
    }                                                                                             \
    JNIEXPORT jint JNI(MAudio, off)(JNIEnv *env, jobject thiz) {                                  \
        LOG();                                                                                    \
        room *r = module_room(env, thiz);                                                         \
        return r ? (r->flag = 0, AVD_OK) : AVD_BAD_STATE;                                         \
    }                                                                                             \
    JNIEXPORT jboolean JNI(MAudio, is)(JNIEnv *env, jobject thiz) {                               \
        LOG();                                                                                    \
        room *r = module_room(env, thiz);                                                         \
        return r && r->flag;                                                                      \
    }
ROOM_FLAG(mute_mic, nativemuteMicrophone, nativeunmuteMicrophone, nativeismuteMicrophone)
ROOM_FLAG(mute_spk, nativemuteSpeaker, nativeunmuteSpeaker, nativeismuteSpeaker)
ROOM_FLAG(monitor, nativemonitorAudioLevel, nativeunmonitorAudioLevel, nativeismonitorAudioLevel)

JNIEXPORT jobject JNI(MAudio, nativegetRemoteMicrophoneStatus)(JNIEnv *env, jobject thiz, jstring userId) {
    LOG();
    char *id = dup_str(env, userId);
    user *u = user_find(module_room(env, thiz), id);
    free(id);
    return enum_value(env, DEVICE_STATUS, u ? u->mic : mic_closed);
}

static jint remote_mic(JNIEnv *env, jobject thiz, jstring userId, int status) {
    room *r = module_room(env, thiz);
    char *id = dup_str(env, userId);
    user *u = user_find(r, id);
    if (u) {
        u->mic = status;
        mic_notify(env, r, status, id);
    }
    free(id);
    return u ? AVD_OK : AVD_NOT_FOUND;
}

JNIEXPORT jint JNI(MAudio, nativeremotecmdOpenMicrophone)(JNIEnv *env, jobject thiz, jstring userId) {
    LOG();
    return remote_mic(env, thiz, userId, mic_published);
}

JNIEXPORT jint JNI(MAudio, nativeremotecmdCloseMicrophone)(JNIEnv *env, jobject thiz, jstring userId) {
    LOG();
    return remote_mic(env, thiz, userId, mic_closed);
}

JNIEXPORT jint JNI(MAudio, nativesetMixerDataListener)(JNIEnv *env, jobject thiz, jlong listener) {
    LOG();
    room *r = module_room(env, thiz);
    if (!r)
        return AVD_BAD_STATE;
    r->mixer = (jobject)listener;
    return AVD_OK;
}

/* ---------------------------------------------------------------- MLocalRecord */

static jint add_recorder(JNIEnv *env, jobject thiz, jstring recorderId, const char *path, jlong out) {
    room *r = module_room(env, thiz);
    char *id = dup_str(env, recorderId);
    int ret = !r || empty(id) ? AVD_BAD_PARAM : recorder_find(r, id) ? AVD_EXISTS : AVD_OK;
    FILE *file = NULL;
    if (!ret && path && !(file = fopen(path, "ab")))
        ret = AVD_IO;
    if (ret) {
        free(id);
        return ret;
    }
    recorder *rec = calloc(1, sizeof(recorder));
    rec->id = id;
    rec->file = file;
    rec->out = (jobject)out;
    rec->next = r->recorders;
    r->recorders = rec;
    return AVD_OK;
}

JNIEXPORT jint JNI(MLocalRecord, nativecreateRecorder)(JNIEnv *env, jobject thiz, jstring filePath,
        jstring recorderId) {
    LOG();
    char *path = dup_str(env, filePath);
    jint ret = empty(path) ? AVD_BAD_PARAM : add_recorder(env, thiz, recorderId, path, 0);
    free(path);
    return ret;
}

JNIEXPORT jint JNI(MLocalRecord, nativecreateRecorder2)(JNIEnv *env, jobject thiz, jlong out,
        jstring recorderId) {
    LOG();
    return out ? add_recorder(env, thiz, recorderId, NULL, out) : AVD_BAD_PARAM;
}

/* Sets what a recorder takes: audio (rec_*) with its user, or a video id. */
static jint select_for(JNIEnv *env, jobject thiz, jstring recorderId, int audio, jstring id) {
    char *rid = dup_str(env, recorderId);
    recorder *rec = recorder_find(module_room(env, thiz), rid);
    free(rid);
    if (!rec)
        return AVD_NOT_FOUND;
    char *s = dup_str(env, id);
    if (audio == rec_none) {
        free(rec->video);
        rec->video = s;
    } else {
        rec->audio = audio;
        free(rec->audio_user);
        rec->audio_user = s;
    }
    return AVD_OK;
}

JNIEXPORT jint JNI(MLocalRecord, nativeselectVideo4Recorder)(JNIEnv *env, jobject thiz,
        jstring recorderId, jstring videoId) {
    LOG();
    return select_for(env, thiz, recorderId, rec_none, videoId);
}

JNIEXPORT jint JNI(MLocalRecord, nativeselectAudio4Recorder)(JNIEnv *env, jobject thiz,
        jstring recorderId, jstring audioId) {
    LOG();
    return select_for(env, thiz, recorderId, rec_user, audioId);
}

JNIEXPORT jint JNI(MLocalRecord, nativeselectAllAudio4Recorder)(JNIEnv *env, jobject thiz,
        jstring recorderId) {
    LOG();
    return select_for(env, thiz, recorderId, rec_all, NULL);
}

JNIEXPORT jint JNI(MLocalRecord, nativeselectAllAudioWithoutMe4Recorder)(JNIEnv *env, jobject thiz,
        jstring recorderId) {
    LOG();
    return select_for(env, thiz, recorderId, rec_all_without_me, NULL);
}

JNIEXPORT jint JNI(MLocalRecord, nativestopRecorder)(JNIEnv *env, jobject thiz, jstring recorderId) {
    LOG();
    room *r = module_room(env, thiz);
    char *id = dup_str(env, recorderId);
    recorder **p = r ? &r->recorders : NULL;
    while (p && *p && !same((*p)->id, id))
        p = &(*p)->next;
    free(id);
    if (!p || !*p)
        return AVD_NOT_FOUND;
    recorder *rec = *p;
    *p = rec->next;
    recorder_free(rec);
    return AVD_OK;
}

JNIEXPORT jint JNI(MLocalRecord, nativestopRecorderAll)(JNIEnv *env, jobject thiz) {
    LOG();
    room *r = module_room(env, thiz);
    if (!r)
        return AVD_BAD_STATE;
    while (r->recorders) {
        recorder *rec = r->recorders;
        r->recorders = rec->next;
        recorder_free(rec);
    }
    return AVD_OK;
}

/* ---------------------------------------------------------------- capturers */

JNIEXPORT jlong JNI(FakeVideoCapturer, nativeCreateVideoCapturer)(JNIEnv *env, jobject thiz) {
    LOG();
    return (jlong)&g_video_capturer;
}

JNIEXPORT jlong JNI(FakeAudioCapturer, nativeCreateAudioCapturer)(JNIEnv *env, jobject thiz) {
    LOG();
    return (jlong)&g_audio_capturer;
}

JNIEXPORT jboolean JNI(FakeAudioCapturer, nativeisRunning)(JNIEnv *env, jobject thiz) {
    LOG();
    return g_audio_running;
}

JNIEXPORT jint JNI(FakeAudioCapturer, nativeenable)(JNIEnv *env, jobject thiz, jboolean enable) {
    LOG();
    g_audio_running = enable;
    return AVD_OK;
}

static jint check_frame(JNIEnv *env, jbyteArray data, jint size) {
    if (!g_audio_running)
        return AVD_BAD_STATE;
    if (!data || size < 0 || size > (*env)->GetArrayLength(env, data))
        return AVD_BAD_PARAM;
    return AVD_OK;
}

static jbyteArray byte_array(JNIEnv *env, const jbyte *bytes, jint size) {
    jbyteArray a = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, a, 0, size, bytes);
    return a;
}

/* One captured frame of 16-bit PCM reaches a room's level monitor, mixer and recorders. */
static void feed_room(JNIEnv *env, room *r, jlong timestamp, jint channels, jint samplerate,
        const jbyte *bytes, jint size) {
    if (r->monitor && r->audio_listener) {
        int peak = 0;
        for (jint i = 0; i + 1 < size; i += 2) {
            int sample = (short)((unsigned char)bytes[i] | ((unsigned char)bytes[i + 1] << 8));
            if (abs(sample) > peak)
                peak = abs(sample);
        }
        jclass cls = (*env)->FindClass(env, "cn/priladex/avd/MAudio$AudioInfo");
        jobject info = (*env)->NewObject(env, cls,
                (*env)->GetMethodID(env, cls, "<init>", "(Ljava/util/HashMap;II)V"),
                NULL, peak * 100 / 32768, 0);
        call(env, r->audio_listener, "onAudioLevelMonitorNotify",
                "(Lcn/priladex/avd/MAudio$AudioInfo;)V", info);
    }
    if (r->mixer) {
        call(env, r->mixer, "onAudioParam", "(II)V", 0, samplerate);
        call(env, r->mixer, "onAudioParam", "(II)V", 1, channels);
        call(env, r->mixer, "onAudioData", "(J[BI)V", timestamp, byte_array(env, bytes, size), size);
    }
    for (recorder *rec = r->recorders; rec; rec = rec->next) {
        if (rec->audio != rec_all && !(rec->audio == rec_user && r->self && same(rec->audio_user, r->self->id)))
            continue;
        if (rec->file) {
            fwrite(bytes, 1, size, rec->file);
            fflush(rec->file);
        } else {
            call(env, rec->out, "audioStreamOut", "(Ljava/lang/String;JII[BI)V", jstr(env, rec->id),
                    timestamp, channels > 0 ? size / 2 / channels : 0, 16, byte_array(env, bytes, size), size);
        }
    }
}

JNIEXPORT jint JNI(FakeAudioCapturer, nativeinputCapturedFrame)(JNIEnv *env, jobject thiz,
        jlong timestamp, jint channels, jint samplerate, jbyteArray data, jint size) {
    LOG();
    int ret = check_frame(env, data, size);
    if (ret)
        return ret;
    jbyte *bytes = malloc(size + 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, bytes);
    for (room *r = g_rooms; r; r = r->next)
        feed_room(env, r, timestamp, channels, samplerate, bytes, size);
    free(bytes);
    return AVD_OK;
}

JNIEXPORT jint JNI(FakeAudioCapturer, nativeinputAACFrame)(JNIEnv *env, jobject thiz, jlong timestamp,
        jint channels, jint samplerate, jbyteArray data, jint size, jint audioObjectType) {
    LOG();
    return check_frame(env, data, size);
}

/* ---------------------------------------------------------------- Livecast */

static livecast *livecast_of(JNIEnv *env, jobject thiz) { return (livecast *)field_long(env, thiz); }

static void lc_status(JNIEnv *env, livecast *lc, int status) {
    lc->status = status;
    call(env, lc->listener, "onLivecastStatus", "(L" LIVE_STATUS ";)V", enum_value(env, LIVE_STATUS, status));
}

/* rtmp://<host of the server uri>/<room>/<broadcaster> */
static void lc_play(JNIEnv *env, livecast *lc, const char *broadcaster) {
    const char *host = g_server ? g_server : "", *s = strstr(host, "://");
    if (s)
        host = s + 3;
    int n = (int)strcspn(host, "/");
    char *url = malloc(n + strlen(lc->h.room_id) + strlen(broadcaster) + 16);
    sprintf(url, "rtmp://%.*s/%s/%s", n, host, lc->h.room_id, broadcaster);
    call(env, lc->listener, "onRtmpPlay", "(Ljava/lang/String;)V", jstr(env, url));
    free(url);
}

JNIEXPORT jlong JNI(Livecast, nativeobtain)(JNIEnv *env, jclass cls, jstring roomId, jboolean broadcaster) {
    LOG();
    livecast *lc = holder_new(env, roomId, sizeof(livecast));
    if (lc)
        lc->broadcaster = broadcaster;
    return (jlong)lc;
}

JNIEXPORT void JNI(Livecast, nativerelease)(JNIEnv *env, jclass cls, jlong handle) {
    LOG();
    livecast *lc = (livecast *)handle;
    if (!lc)
        return;
    for (int i = 0; i < LC_OPTIONS; i++)
        free(lc->options[i]);
    free(lc->h.room_id);
    free(lc->watched);
    free(lc);
}

JNIEXPORT jint JNI(Livecast, nativesetListener)(JNIEnv *env, jobject thiz, jlong listener) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc)
        return AVD_BAD_STATE;
    lc->listener = (jobject)listener;
    return AVD_OK;
}

JNIEXPORT jint JNI(Livecast, nativereConnect)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc || lc->status == lc_init)
        return AVD_BAD_STATE;
    int before = lc->status;
    lc_status(env, lc, lc_reconnecting);
    lc_status(env, lc, before);
    return AVD_OK;
}

JNIEXPORT jint JNI(Livecast, nativepublish)(JNIEnv *env, jobject thiz, jstring videoName, jlong vcapturer) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc)
        return AVD_BAD_STATE;
    if (!vcapturer)
        return AVD_BAD_PARAM;
    lc->video = vcapturer;
    lc_status(env, lc, lc_connecting);
    lc_status(env, lc, lc_livecast);
    call(env, lc->listener, "onPublishResult", "(I)V", AVD_OK);
    return AVD_OK;
}

JNIEXPORT jint JNI(Livecast, nativewatchRoom)(JNIEnv *env, jobject thiz, jstring broadcasterId, jlong listener) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc)
        return AVD_BAD_STATE;
    char *id = dup_str(env, broadcasterId);
    if (empty(id)) {
        free(id);
        return AVD_BAD_PARAM;
    }
    if (listener)
        lc->listener = (jobject)listener;
    free(lc->watched);
    lc->watched = id;
    lc_status(env, lc, lc_livecast);
    lc_play(env, lc, id);
    return AVD_OK;
}

JNIEXPORT jint JNI(Livecast, nativedialogue)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc || lc->broadcaster || lc->status != lc_livecast)
        return AVD_BAD_STATE;
    call(env, lc->listener, "onRtmpStop", "()V");
    lc_status(env, lc, lc_dialogue);
    call(env, lc->listener, "onDialogueResult", "(I)V", AVD_OK);
    return AVD_OK;
}

JNIEXPORT jboolean JNI(Livecast, nativeisDialogue)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return lc && lc->status == lc_dialogue;
}

JNIEXPORT jint JNI(Livecast, nativehangup)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc || lc->status != lc_dialogue)
        return AVD_BAD_STATE;
    lc_status(env, lc, lc_livecast);
    lc_play(env, lc, lc->watched);
    return AVD_OK;
}

JNIEXPORT jobject JNI(Livecast, nativegetLiveStatus)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return enum_value(env, LIVE_STATUS, lc ? lc->status : lc_init);
}

JNIEXPORT jstring JNI(Livecast, nativegetRoomId)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return jstr(env, lc ? lc->h.room_id : NULL);
}

JNIEXPORT jint JNI(Livecast, nativerswitchCamera)(JNIEnv *env, jobject thiz) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return lc ? (lc->camera = !lc->camera, AVD_OK) : AVD_BAD_STATE;
}

JNIEXPORT jint JNI(Livecast, nativemuteMicrophone)(JNIEnv *env, jobject thiz, jboolean mute) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return lc ? (lc->mute = mute, AVD_OK) : AVD_BAD_STATE;
}

JNIEXPORT jint JNI(Livecast, nativesetVideoSource)(JNIEnv *env, jobject thiz, jlong vcapturer) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return lc ? (lc->video = vcapturer, AVD_OK) : AVD_BAD_STATE;
}

/* A plain 2x2 grey 24-bit BMP. */
static int write_image(const char *path) {
    unsigned char bmp[70] = {'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 2, 0, 0, 0,
            2, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 16, 0, 0, 0};
    memset(bmp + 54, 0x80, 6);
    memset(bmp + 62, 0x80, 6);
    FILE *f = fopen(path, "wb");
    if (!f)
        return AVD_IO;
    int ok = fwrite(bmp, 1, sizeof(bmp), f) == sizeof(bmp);
    return fclose(f) == 0 && ok ? AVD_OK : AVD_IO;
}

JNIEXPORT jint JNI(Livecast, nativecaptureImage)(JNIEnv *env, jobject thiz, jstring fileName, jint quality) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc || !lc->video)
        return AVD_BAD_STATE;
    char *path = dup_str(env, fileName);
    int ret = empty(path) || quality < 0 || quality > 100 ? AVD_BAD_PARAM : write_image(path);
    free(path);
    return ret;
}

JNIEXPORT jint JNI(Livecast, nativersetOption)(JNIEnv *env, jobject thiz, jint type, jstring value) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    if (!lc || type < 0 || type >= LC_OPTIONS)
        return AVD_BAD_PARAM;
    free(lc->options[type]);
    lc->options[type] = dup_str(env, value);
    return AVD_OK;
}

JNIEXPORT jstring JNI(Livecast, nativergetOption)(JNIEnv *env, jobject thiz, jint type) {
    LOG();
    livecast *lc = livecast_of(env, thiz);
    return lc && type >= 0 && type < LC_OPTIONS ? jstr(env, lc->options[type]) : NULL;
}
