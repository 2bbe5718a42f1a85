/*
 * Stand-in for the native emulator cores (libemu_<core>.so and libemu_<core>_neon.so) that back
 * com.cyderel.retrobox.emu.core.Emu*. The real engines are not available. This plain engine loads
 * a ROM file that exists, draws a frame that follows the frame count, the ROM's bytes and the
 * pressed keys, gives silence for sound, saves and loads a state file, keeps cheats and a rewind
 * ring, and measures its fps. Built once per core with -DCORE_NAME=<Emu class>; every core exports
 * the union of the natives (an unused export does no harm).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#ifndef CORE_NAME
#define CORE_NAME EmuPSX
#endif
#define STR2(x) #x
#define STR(x) STR2(x)
#define JN2(core, m) Java_com_cyderel_retrobox_emu_core_##core##_##m
#define JN1(core, m) JN2(core, m)
#define J(type, m) JNIEXPORT type JNICALL JN1(CORE_NAME, m)

#define ROM_MAX (64 * 1024)
#define SRAM_SIZE 2048
#define PLAYERS 4
#define MAX_CHEATS 256
#define CHEAT_LEN 128
#define MAX_DISKS 16
#define RING_MAX 256
#define MCD_SIZE (128 * 1024)

typedef struct { const char *name; int w, h, maxw, maxh; double fps; int rate; } core_info;

static const core_info cores[] = {
    { "EmuPSX", 320, 240, 640, 480, 60.0, 44100 },
    { "EmuN64", 320, 240, 320, 240, 60.0, 44100 },
    { "EmuNDS", 256, 384, 256, 384, 60.0, 44100 },
    { "EmuGBA", 240, 160, 240, 160, 59.73, 44100 },
    { "EmuSNES", 256, 224, 512, 478, 60.0988, 44100 },
    { "EmuGBC", 160, 144, 160, 144, 59.73, 44100 },
    { "EmuNES", 256, 240, 256, 240, 60.0988, 44100 },
    { "EmuPCE", 256, 240, 512, 242, 59.82, 44100 },
    { "EmuMD", 320, 224, 320, 224, 59.92, 44100 },
    { "EmuWSC", 224, 144, 224, 144, 75.47, 44100 },
};

typedef struct { uint64_t frame; uint32_t keys[PLAYERS]; } snapshot;
typedef struct { char magic[4]; uint32_t version; snapshot s; } state_file;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const core_info *core;

static uint8_t rom[ROM_MAX];
static long rom_len;
static int rom_loaded;
static snapshot cur;
static int fds_side;

static uint8_t sram[SRAM_SIZE];
static char sram_path[1024];
static char bios_path[1024];

static char cheats[MAX_CHEATS][CHEAT_LEN];
static int cheat_count;

static char disks[MAX_DISKS][1024];
static int disk_count;

static snapshot ring[RING_MAX];
static int ring_enabled, ring_cap, ring_interval, ring_head, ring_count, ring_back, preview;

static double speed = 1.0, fps_now;
static double fps_window_start;
static int fps_window_frames;

static const core_info *info(void)
{
    if (!core) {
        size_t i;
        core = &cores[0];
        for (i = 0; i < sizeof(cores) / sizeof(cores[0]); i++)
            if (strcmp(cores[i].name, STR(CORE_NAME)) == 0) core = &cores[i];
    }
    return core;
}

static double now_sec(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Reads up to ROM_MAX bytes of a regular file into the ROM buffer; 0 if it cannot be read. */
static int read_media(const char *path)
{
    struct stat st;
    FILE *f;
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(path, "rb"))) return 0;
    rom_len = (long)fread(rom, 1, ROM_MAX, f);
    int ok = !ferror(f);
    fclose(f);
    return ok;
}

static int has_ext(const char *path, const char *ext)
{
    size_t n = strlen(path), e = strlen(ext);
    return n > e && strcasecmp(path + n - e, ext) == 0;
}

/* Reads the disk list of a .m3u (one file a line) or .cue (FILE lines), relative to its folder. */
static void read_disk_list(const char *path)
{
    char line[1024], dir[1024];
    const char *slash = strrchr(path, '/');
    int cue = has_ext(path, ".cue");
    FILE *f;
    if (!cue && !has_ext(path, ".m3u")) return;
    if (!(f = fopen(path, "r"))) return;
    snprintf(dir, sizeof(dir), "%.*s", slash ? (int)(slash - path + 1) : 0, path);
    disk_count = 0;
    while (fgets(line, sizeof(line), f) && disk_count < MAX_DISKS) {
        char *p = line, *end;
        while (*p == ' ' || *p == '\t') p++;
        p[strcspn(p, "\r\n")] = 0;
        if (cue) {
            if (strncasecmp(p, "FILE", 4) != 0 || (p[4] != ' ' && p[4] != '\t')) continue;
            p += 5;
            while (*p == ' ' || *p == '\t') p++;
            if (*p == '"') { p++; end = strchr(p, '"'); } else end = strpbrk(p, " \t");
            if (end) *end = 0;
        } else if (*p == '#') {
            continue;
        }
        for (end = p + strlen(p); end > p && (end[-1] == ' ' || end[-1] == '\t'); ) *--end = 0;
        if (!*p) continue;
        snprintf(disks[disk_count++], sizeof(disks[0]), "%s%s", *p == '/' ? "" : dir, p);
    }
    fclose(f);
}

static void write_sram(void)
{
    FILE *f;
    if (!rom_loaded || !sram_path[0] || !(f = fopen(sram_path, "wb"))) return;
    fwrite(sram, 1, SRAM_SIZE, f);
    fclose(f);
}

static void clear_run_state(void)
{
    memset(&cur, 0, sizeof(cur));
    ring_head = ring_count = ring_back = preview = 0;
    fps_now = 0;
    fps_window_start = 0;
    fps_window_frames = 0;
}

static void clear_all(void)
{
    clear_run_state();
    rom_len = 0;
    rom_loaded = 0;
    disk_count = 0;
    cheat_count = 0;
    fds_side = 0;
    speed = 1.0;
    memset(sram, 0, sizeof(sram));
}

J(void, create)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    clear_all();
    pthread_mutex_unlock(&lock);
}

J(void, destroy)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    write_sram();
    clear_all();
    sram_path[0] = 0;
    ring_enabled = 0;
    pthread_mutex_unlock(&lock);
}

J(void, reset)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    write_sram();
    clear_run_state();
    pthread_mutex_unlock(&lock);
}

J(jboolean, loadRom)(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[1024];
    FILE *f;
    int ok;
    jstr(env, jpath, path, sizeof(path));
    pthread_mutex_lock(&lock);
    ok = path[0] && read_media(path);
    if (ok) {
        rom_loaded = 1;
        disk_count = 0;
        read_disk_list(path);
        memset(sram, 0, sizeof(sram));
        if (sram_path[0] && (f = fopen(sram_path, "rb"))) {
            if (fread(sram, 1, SRAM_SIZE, f) == 0) memset(sram, 0, sizeof(sram));
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, checkRom)(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[1024];
    struct stat st;
    FILE *f;
    int ok = 0;
    jstr(env, jpath, path, sizeof(path));
    if (path[0] && stat(path, &st) == 0 && S_ISREG(st.st_mode) && (f = fopen(path, "rb"))) {
        ok = 1;
        fclose(f);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

static void record_playback(void)
{
    /* After a rewind the newer entries are dropped, so the ring continues from the chosen point. */
    int drop = ring_back < ring_count ? ring_back : ring_count;
    ring_count -= drop;
    ring_head = (ring_head - drop + ring_cap) % ring_cap;
    ring_back = 0;
    ring[ring_head] = cur;
    ring_head = (ring_head + 1) % ring_cap;
    if (ring_count < ring_cap) ring_count++;
}

static void fill_rect(uint16_t *tex, int stride, int rows, int x0, int y0, int w, int h, uint16_t c)
{
    int x, y;
    for (y = y0 < 0 ? 0 : y0; y < y0 + h && y < rows; y++)
        for (x = x0; x < x0 + w && x < info()->w; x++)
            tex[y * stride + x] = c;
}

J(jboolean, run)(JNIEnv *env, jclass cls, jobject buffer, jshortArray snd)
{
    static const uint16_t player_colors[PLAYERS] = { 0xF800, 0x07E0, 0x001F, 0xFFE0 };
    static const jshort silence[4096];
    const core_info *ci = info();
    uint16_t *tex = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong cap = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    int x, y, p, b, bar, h = ci->h;
    double t;

    pthread_mutex_lock(&lock);
    if (tex) {
        if (h > cap / 2 / ci->maxw) h = (int)(cap / 2 / ci->maxw);
        for (y = 0; y < h; y++) {
            uint16_t *row = tex + y * ci->maxw;
            unsigned rb = rom_len ? rom[(y * 7 + cur.frame) % rom_len] : (unsigned)y;
            for (x = 0; x < ci->w; x++) {
                unsigned r = ((x + cur.frame) >> 3) & 31, g = ((y + rb) >> 2) & 63, bl = ((rb ^ x) >> 3) & 31;
                if (fds_side) bl = 31 - bl;
                row[x] = (uint16_t)(r << 11 | g << 5 | bl);
            }
        }
        bar = (int)((cur.frame * 2) % ci->w);
        fill_rect(tex, ci->maxw, h, bar, 0, 8, h, 0xFFFF);
        for (p = 0; p < PLAYERS; p++)
            for (b = 0; b < 32; b++)
                if (cur.keys[p] & (1u << b))
                    fill_rect(tex, ci->maxw, h, 2 + (b % 16) * 8, 2 + (p * 2 + b / 16) * 8, 6, 6, player_colors[p]);
        for (b = 0; b < cheat_count && b < ci->w / 6; b++)
            fill_rect(tex, ci->maxw, h, 2 + b * 6, h - 6, 4, 4, 0x07FF);
    }
    if (snd) {
        jsize n = (*env)->GetArrayLength(env, snd);
        int want = (int)(ci->rate / ci->fps) * 2;
        if (want > n) want = n;
        if (want > 4096) want = 4096;
        (*env)->SetShortArrayRegion(env, snd, 0, want, silence);
    }
    sram[cur.frame % SRAM_SIZE] = (uint8_t)cur.keys[0];
    cur.frame++;
    if (ring_enabled && ring_interval > 0 && !preview && cur.frame % ring_interval == 0) record_playback();

    t = now_sec();
    if (fps_window_start == 0) fps_window_start = t;
    fps_window_frames++;
    if (t - fps_window_start >= 0.5) {
        fps_now = fps_window_frames / (t - fps_window_start);
        fps_window_start = t;
        fps_window_frames = 0;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* The frame is complete once run returns; nothing is left for the end of the frame. */
J(void, endFrame)(JNIEnv *env, jclass cls)
{
}

J(jboolean, getBitmapByTexure)(JNIEnv *env, jclass cls, jobject bitmap, jobject buffer)
{
    jclass bufCls = (*env)->FindClass(env, "java/nio/Buffer");
    jclass bmpCls = (*env)->GetObjectClass(env, bitmap);
    jmethodID rewind = (*env)->GetMethodID(env, bufCls, "rewind", "()Ljava/nio/Buffer;");
    jmethodID copy = (*env)->GetMethodID(env, bmpCls, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
    (*env)->CallObjectMethod(env, buffer, rewind);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    (*env)->CallVoidMethod(env, bitmap, copy, buffer);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

J(jstring, checkCheatCode)(JNIEnv *env, jclass cls, jstring jcode)
{
    char code[CHEAT_LEN];
    const char *p;
    jstr(env, jcode, code, sizeof(code));
    if (!code[0]) return (*env)->NewStringUTF(env, "The cheat code is empty.");
    if (jcode && (*env)->GetStringUTFLength(env, jcode) >= CHEAT_LEN)
        return (*env)->NewStringUTF(env, "The cheat code is too long.");
    for (p = code; *p; p++)
        if (!((*p >= '0' && *p <= '9') || (*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || strchr(":+ -", *p)))
            return (*env)->NewStringUTF(env, "Invalid character in the cheat code: use letters, digits, ':', '+', '-' and spaces.");
    return (*env)->NewStringUTF(env, "");
}

J(void, setCheatCode)(JNIEnv *env, jclass cls, jstring jcode)
{
    pthread_mutex_lock(&lock);
    if (cheat_count < MAX_CHEATS) jstr(env, jcode, cheats[cheat_count++], CHEAT_LEN);
    pthread_mutex_unlock(&lock);
}

J(void, resetAllCheatCode)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    cheat_count = 0;
    pthread_mutex_unlock(&lock);
}

J(void, saveState)(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[1024];
    state_file st = { { 'R', 'B', 'X', 'S' }, 1, { 0, { 0 } } };
    FILE *f;
    jstr(env, jpath, path, sizeof(path));
    pthread_mutex_lock(&lock);
    st.s = cur;
    if (path[0] && (f = fopen(path, "wb"))) {
        fwrite(&st, sizeof(st), 1, f);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

J(void, loadState)(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[1024];
    state_file st;
    FILE *f;
    jstr(env, jpath, path, sizeof(path));
    pthread_mutex_lock(&lock);
    if (path[0] && (f = fopen(path, "rb"))) {
        if (fread(&st, sizeof(st), 1, f) == 1 && memcmp(st.magic, "RBXS", 4) == 0) cur = st.s;
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

J(void, setOption)(JNIEnv *env, jclass cls, jstring jkey, jstring jvalue)
{
    char key[128];
    jstr(env, jkey, key, sizeof(key));
    pthread_mutex_lock(&lock);
    if (strcmp(key, "gameset_set_bios_path") == 0) jstr(env, jvalue, bios_path, sizeof(bios_path));
    else if (strcmp(key, "gameset_nes_fds_switch_side") == 0) fds_side = !fds_side;
    pthread_mutex_unlock(&lock);
}

J(void, setKeyState)(JNIEnv *env, jclass cls, jint player, jint state)
{
    if (player >= 0 && player < PLAYERS) cur.keys[player] = (uint32_t)state;
}

/* The frame follows the keys only; the sticks leave no trace. */
J(void, inputAnalogStick)(JNIEnv *env, jclass cls, jint player, jint a, jint b, jint c, jint d)
{
}

J(void, setPlaySpeed)(JNIEnv *env, jclass cls, jdouble s)
{
    speed = s;
}

J(jdouble, getFpsTarget)(JNIEnv *env, jclass cls)
{
    return info()->fps * speed;
}

J(jdouble, getFpsNow)(JNIEnv *env, jclass cls)
{
    return fps_now;
}

J(jint, getSoundRate)(JNIEnv *env, jclass cls)
{
    return info()->rate;
}

/* Stereo samples of one frame: rate / fps pairs. */
J(jint, getSoundBufferSize)(JNIEnv *env, jclass cls)
{
    return (jint)(info()->rate / info()->fps) * 2;
}

J(jint, getWidth)(JNIEnv *env, jclass cls) { return info()->w; }
J(jint, getHeight)(JNIEnv *env, jclass cls) { return info()->h; }
J(jint, getMaxWidth)(JNIEnv *env, jclass cls) { return info()->maxw; }
J(jint, getMaxHeight)(JNIEnv *env, jclass cls) { return info()->maxh; }

J(void, setPlayBackStateSave)(JNIEnv *env, jclass cls, jboolean enabled, jint num, jint interval, jstring jpath)
{
    pthread_mutex_lock(&lock);
    ring_enabled = enabled && num > 0;
    ring_cap = num < 1 ? 1 : num > RING_MAX ? RING_MAX : num;
    ring_interval = interval;
    ring_head = ring_count = ring_back = 0;
    pthread_mutex_unlock(&lock);
}

/* n counts back from the newest entry (0); past the oldest it stays at the oldest. */
J(void, loadPlayBackState)(JNIEnv *env, jclass cls, jint n)
{
    pthread_mutex_lock(&lock);
    if (ring_count > 0 && n >= 0) {
        if (n >= ring_count) n = ring_count - 1;
        cur = ring[(ring_head - 1 - n + ring_cap * 2) % ring_cap];
        ring_back = n;
    }
    pthread_mutex_unlock(&lock);
}

J(void, enterPlayBackPreview)(JNIEnv *env, jclass cls, jboolean flag)
{
    preview = flag;
}

J(jint, getPlayBackStateNum)(JNIEnv *env, jclass cls)
{
    return ring_enabled ? ring_count : 0;
}

J(void, setRomSaveDataFile)(JNIEnv *env, jclass cls, jstring jpath)
{
    pthread_mutex_lock(&lock);
    jstr(env, jpath, sram_path, sizeof(sram_path));
    pthread_mutex_unlock(&lock);
}

static void make_card(JNIEnv *env, jstring jpath)
{
    static const uint8_t zeros[MCD_SIZE];
    char path[1024];
    struct stat st;
    FILE *f;
    jstr(env, jpath, path, sizeof(path));
    /* "none" marks a disabled slot; an existing card is kept as it is. */
    if (!path[0] || strcmp(path, "none") == 0 || stat(path, &st) == 0) return;
    if ((f = fopen(path, "wb"))) {
        fwrite(zeros, 1, MCD_SIZE, f);
        fclose(f);
    }
}

J(void, loadMcds)(JNIEnv *env, jclass cls, jstring p1, jstring p2)
{
    make_card(env, p1);
    make_card(env, p2);
}

J(jint, getDiskNumImages)(JNIEnv *env, jclass cls)
{
    return disk_count > 0 ? disk_count : 1;
}

/* A file swaps that file in (index ignored); a null file swaps in image n of the disk list. */
J(jboolean, changeDisk)(JNIEnv *env, jclass cls, jstring jfile, jint n)
{
    char path[1024];
    int ok = 0;
    jstr(env, jfile, path, sizeof(path));
    pthread_mutex_lock(&lock);
    if (jfile) {
        ok = path[0] && read_media(path);
        if (ok) read_disk_list(path);
    } else if (n >= 0 && n < disk_count) {
        ok = read_media(disks[n]);
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Boots the BIOS set through setOption("gameset_set_bios_path"): its bytes replace the ROM's. */
J(jboolean, startBios)(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&lock);
    ok = bios_path[0] && strcmp(bios_path, "none") != 0 && read_media(bios_path);
    if (ok) clear_run_state();
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}
