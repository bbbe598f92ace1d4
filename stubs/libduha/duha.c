/*
 * Stand-in for libduha, Duha's native renderer, which is not part of this project. It gives
 * NativeEngine.render the answers its callers read, computed from its input with the plainest
 * layout: block and inline text word-wrapped to the viewport (widths from the TextMeasurer),
 * bold and larger headings, links, images sized from the resource pack, element ids as anchors.
 * CSS is read past; scripts are not run.
 *
 *   viewport 0:         the resource manifest of an HTML document (WebResources.prepare).
 *   viewport 160..8192: a version 2 scene (PageScene) of HTML or of a "DUHA-R1" resource pack.
 *   unreadable input:   {"error": "..."}.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RESOURCES 16
#define MAX_PIECES 128
#define MAX_ANCHORS 512
#define MAX_COMMANDS 19000
#define MAX_HEIGHT 190000.0f
#define MARGIN 16.0f
#define TEXT_COLOR 0x292B38FFUL
#define LINK_COLOR 0x2F5BD3FFUL

typedef struct { char *data; size_t len, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->len + n + 1 > cap) cap *= 2;
        b->data = realloc(b->data, cap);
        if (!b->data) abort();
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }

static void putf(Buf *b, const char *format, ...) {
    char text[160];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(text, sizeof text, format, args);
    va_end(args);
    put(b, text, n < 0 ? 0 : (size_t) n < sizeof text ? (size_t) n : sizeof text - 1);
}

static void put_json(Buf *b, const char *s, size_t n) {
    put(b, "\"", 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        if (c == '"' || c == '\\') { put(b, "\\", 1); put(b, s + i, 1); }
        else if (c < 0x20) putf(b, "\\u%04x", c);
        else put(b, s + i, 1);
    }
    put(b, "\"", 1);
}

static int lower(int c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }
static int space(int c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f'; }

/* Case-insensitive search for a lowercase needle; returns n when absent. */
static size_t find(const char *s, size_t from, size_t n, const char *needle) {
    size_t k = strlen(needle);
    for (size_t i = from; i + k <= n; i++) {
        size_t j = 0;
        while (j < k && lower((unsigned char) s[i + j]) == needle[j]) j++;
        if (j == k) return i;
    }
    return n;
}

static void put_utf8(Buf *b, unsigned long code) {
    char out[4];
    if (code == 0 || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) code = 0xFFFD;
    if (code < 0x80) { out[0] = (char) code; put(b, out, 1); }
    else if (code < 0x800) {
        out[0] = (char) (0xC0 | code >> 6); out[1] = (char) (0x80 | (code & 0x3F)); put(b, out, 2);
    } else if (code < 0x10000) {
        out[0] = (char) (0xE0 | code >> 12); out[1] = (char) (0x80 | (code >> 6 & 0x3F));
        out[2] = (char) (0x80 | (code & 0x3F)); put(b, out, 3);
    } else {
        out[0] = (char) (0xF0 | code >> 18); out[1] = (char) (0x80 | (code >> 12 & 0x3F));
        out[2] = (char) (0x80 | (code >> 6 & 0x3F)); out[3] = (char) (0x80 | (code & 0x3F)); put(b, out, 4);
    }
}

/* Appends text with its character references decoded. */
static void decode(Buf *b, const char *s, size_t n) {
    static const char *names[] = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\xC2\xA0"};
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '&') {
            size_t end = i + 1;
            while (end < n && end - i < 12 && s[end] != ';' && s[end] != '&' && !space((unsigned char) s[end])) end++;
            if (end < n && s[end] == ';') {
                const char *name = s + i + 1;
                size_t length = end - i - 1;
                if (length > 1 && name[0] == '#') {
                    int hex = name[1] == 'x' || name[1] == 'X';
                    char digits[12] = {0};
                    memcpy(digits, name + 1 + hex, length - 1 - hex < 11 ? length - 1 - hex : 11);
                    char *rest;
                    unsigned long code = strtoul(digits, &rest, hex ? 16 : 10);
                    if (*digits && !*rest) { put_utf8(b, code); i = end; continue; }
                }
                for (size_t k = 0; k < sizeof names / sizeof *names; k += 2) {
                    if (strlen(names[k]) == length && memcmp(names[k], name, length) == 0) {
                        puts_(b, names[k + 1]);
                        i = end;
                        break;
                    }
                }
                if (i == end) continue;
            }
        }
        put(b, s + i, 1);
    }
}

typedef struct { const char *value; size_t length; } Attribute;
typedef struct { int id; const unsigned char *content; unsigned int length; } Entry;
typedef struct { Buf text; float x, width, size; int bold; char *href; } Piece;

typedef struct {
    JNIEnv *env;
    jobject measurer;
    jmethodID measure;
    int manifest, stop, bold, heading, resources, missing_images, scripts;
    float left, right, y, x, gap;
    Buf out, anchors, title, base;
    int commands, anchor_count, pending_space, has_title, has_base;
    char *anchor_ids[MAX_ANCHORS];
    char *href;
    Piece pieces[MAX_PIECES];
    int piece_count;
    const Entry *entries;
    int entry_count;
} Layout;

static float measure(Layout *l, const char *s, size_t n, float size, int bold) {
    JNIEnv *env = l->env;
    if (l->measurer == NULL || (*env)->ExceptionCheck(env)) return n * size * 0.5f;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    if (bytes == NULL) return n * size * 0.5f;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) s);
    jfloat width = (*env)->CallFloatMethod(env, l->measurer, l->measure, bytes, (jfloat) size, (jboolean) bold);
    (*env)->DeleteLocalRef(env, bytes);
    return (*env)->ExceptionCheck(env) ? 0 : width;
}

static void command_end(Layout *l, const char *href) {
    if (href) { puts_(&l->out, ",\"href\":"); put_json(&l->out, href, strlen(href)); }
    puts_(&l->out, "}");
    if (++l->commands >= MAX_COMMANDS || l->y > MAX_HEIGHT) l->stop = 1;
}

static void flush_line(Layout *l) {
    if (l->piece_count == 0) return;
    float size = 0;
    for (int i = 0; i < l->piece_count; i++) if (l->pieces[i].size > size) size = l->pieces[i].size;
    float height = size * 1.5f;
    for (int i = 0; i < l->piece_count; i++) {
        Piece *p = &l->pieces[i];
        if (l->commands) puts_(&l->out, ",");
        putf(&l->out, "{\"kind\":\"text\",\"x\":%.1f,\"y\":%.1f,\"width\":%.1f,\"height\":%.1f,\"size\":%.1f,"
             "\"bold\":%s,\"color\":%lu,\"text\":", p->x, l->y, p->width, height, p->size,
             p->bold ? "true" : "false", p->href ? LINK_COLOR : TEXT_COLOR);
        put_json(&l->out, p->text.data, p->text.len);
        command_end(l, p->href);
        free(p->text.data);
        free(p->href);
    }
    l->piece_count = 0;
    l->y += height;
    l->x = l->left;
}

/* Ends the current line and asks for at least `gap` before what follows. */
static void block(Layout *l, float gap) {
    flush_line(l);
    if (gap > l->gap) l->gap = gap;
    l->pending_space = 0;
}

static void start_content(Layout *l) {
    if (l->piece_count == 0) { l->y += l->gap; l->gap = 0; }
}

static void word(Layout *l, const char *s, size_t n) {
    float size = l->heading == 1 ? 28 : l->heading == 2 ? 22 : l->heading == 3 ? 19 : l->heading ? 17 : 16;
    int bold = l->bold > 0 || l->heading > 0;
    float gap = l->piece_count && l->pending_space ? measure(l, " ", 1, size, bold) : 0;
    float width = measure(l, s, n, size, bold);
    if (l->piece_count && (l->x + gap + width > l->right || l->piece_count == MAX_PIECES)) {
        flush_line(l);
        gap = 0;
    }
    start_content(l);
    Piece *last = l->piece_count ? &l->pieces[l->piece_count - 1] : NULL;
    if (last && last->size == size && last->bold == bold
            && (last->href == l->href || (last->href && l->href && strcmp(last->href, l->href) == 0))) {
        if (gap > 0) put(&last->text, " ", 1);
        put(&last->text, s, n);
        last->width += gap + width;
    } else {
        Piece *p = &l->pieces[l->piece_count++];
        memset(p, 0, sizeof *p);
        put(&p->text, s, n);
        p->x = l->x + gap;
        p->width = width;
        p->size = size;
        p->bold = bold;
        p->href = l->href ? strdup(l->href) : NULL;
    }
    l->x += gap + width;
    l->pending_space = 0;
}

static void text(Layout *l, const char *s, size_t n) {
    if (l->manifest) return;
    Buf decoded = {0};
    decode(&decoded, s, n);
    size_t i = 0;
    while (i < decoded.len && !l->stop) {
        if (space((unsigned char) decoded.data[i])) { l->pending_space = 1; i++; continue; }
        size_t end = i;
        while (end < decoded.len && !space((unsigned char) decoded.data[end])) end++;
        word(l, decoded.data + i, end - i);
        i = end;
    }
    free(decoded.data);
}

static void image(Layout *l, int id, int width, int height) {
    flush_line(l);
    start_content(l);
    float w = (float) width, h = (float) height, room = l->right - l->left;
    if (w > room) { h = h * room / w; w = room; }
    if (l->commands) puts_(&l->out, ",");
    putf(&l->out, "{\"kind\":\"image\",\"x\":%.1f,\"y\":%.1f,\"width\":%.1f,\"height\":%.1f,\"imageId\":%d",
         l->left, l->y, w, h, id);
    l->y += h;
    command_end(l, l->href);
    block(l, 8);
}

static void anchor(Layout *l, const Attribute *id) {
    if (l->manifest || !id->value || l->anchor_count == MAX_ANCHORS) return;
    Buf name = {0};
    decode(&name, id->value, id->length);
    for (int i = 0; name.data && i < l->anchor_count; i++) {
        if (strcmp(l->anchor_ids[i], name.data) == 0) { free(name.data); return; }
    }
    if (!name.data) return;
    if (l->anchor_count) puts_(&l->anchors, ",");
    put_json(&l->anchors, name.data, name.len);
    putf(&l->anchors, ":%.1f", l->y + (l->piece_count ? 0 : l->gap));
    l->anchor_ids[l->anchor_count++] = name.data;
}

static int has_token(const Attribute *value, const char *token) {
    size_t k = strlen(token);
    for (size_t i = 0; value->value && i + k <= value->length; i++) {
        if ((i == 0 || space((unsigned char) value->value[i - 1])) && find(value->value, i, i + k, token) == i
                && (i + k == value->length || space((unsigned char) value->value[i + k]))) return 1;
    }
    return 0;
}

/* Counts a stylesheet or image in document order, as the manifest numbers them. */
static int resource(Layout *l, int kind, const Attribute *url) {
    int id = l->resources++;
    if (l->manifest && id < MAX_RESOURCES) {
        Buf decoded = {0};
        decode(&decoded, url->value, url->length);
        if (id) puts_(&l->out, ",");
        putf(&l->out, "{\"id\":%d,\"kind\":%d,\"url\":", id, kind);
        put_json(&l->out, decoded.data ? decoded.data : "", decoded.len);
        puts_(&l->out, "}");
        free(decoded.data);
    }
    return id;
}

static int is(const char *name, const char *const *names) {
    for (; *names; names++) if (strcmp(name, *names) == 0) return 1;
    return 0;
}

static void tag(Layout *l, const char *name, int end, Attribute *attributes) {
    static const char *const paragraphs[] = {"p", "ul", "ol", "blockquote", "pre", "table", "figure", "dl", "form", 0};
    static const char *const blocks[] = {"div", "li", "section", "article", "header", "footer", "main", "nav",
        "aside", "tr", "figcaption", "dt", "dd", "address", "details", "summary", "body", "hr", 0};
    Attribute *href = &attributes[0], *src = &attributes[1], *rel = &attributes[2], *id = &attributes[3];
    if (name[0] == 'h' && name[1] >= '1' && name[1] <= '6' && !name[2]) {
        block(l, 14);
        l->heading = end ? 0 : name[1] - '0';
    } else if (is(name, paragraphs)) block(l, 10);
    else if (is(name, blocks)) block(l, 0);
    if (!end && id->value) anchor(l, id);
    if (l->manifest && !end && strcmp(name, "base") == 0 && href->value && !l->has_base) {
        decode(&l->base, href->value, href->length);
        l->has_base = 1;
    }
    if (strcmp(name, "b") == 0 || strcmp(name, "strong") == 0) l->bold += end ? (l->bold > 0 ? -1 : 0) : 1;
    else if (strcmp(name, "a") == 0) {
        free(l->href);
        l->href = NULL;
        if (!end && href->value) {
            Buf decoded = {0};
            decode(&decoded, href->value, href->length);
            l->href = decoded.data ? decoded.data : strdup("");
        }
    } else if (strcmp(name, "br") == 0 && !l->manifest) {
        if (l->piece_count) flush_line(l);
        else l->y += 24;
    } else if (strcmp(name, "li") == 0 && !end) {
        text(l, "\xE2\x80\xA2", 3);
        l->pending_space = 1;
    } else if (strcmp(name, "link") == 0 && !end && href->value && has_token(rel, "stylesheet")) {
        resource(l, 1, href);
    } else if (strcmp(name, "img") == 0 && !end && src->value) {
        int index = resource(l, 2, src);
        int shown = 0;
        for (int i = 0; i < l->entry_count && index < MAX_RESOURCES; i++) {
            const Entry *entry = &l->entries[i];
            if (entry->id != index || entry->length != 8) continue;
            const unsigned char *c = entry->content;
            int width = (int) ((unsigned) c[0] << 24 | c[1] << 16 | c[2] << 8 | c[3]);
            int height = (int) ((unsigned) c[4] << 24 | c[5] << 16 | c[6] << 8 | c[7]);
            if (width > 0 && height > 0) { image(l, index, width, height); shown = 1; }
        }
        if (!shown) l->missing_images++;
    }
}

/* Reads one tag at s[i] == '<'; returns the index after it. */
static size_t read_tag(Layout *l, const char *s, size_t i, size_t n) {
    size_t p = i + 1;
    int end = s[p] == '/';
    if (end) p++;
    char name[16];
    size_t k = 0;
    while (p < n && !space((unsigned char) s[p]) && s[p] != '>' && s[p] != '/') {
        if (k < sizeof name - 1) name[k++] = (char) lower((unsigned char) s[p]);
        p++;
    }
    name[k] = 0;
    static const char *const wanted[] = {"href", "src", "rel", "id"};
    Attribute attributes[4] = {{0}};
    while (p < n && s[p] != '>') {
        if (space((unsigned char) s[p]) || s[p] == '/') { p++; continue; }
        size_t start = p;
        while (p < n && !space((unsigned char) s[p]) && s[p] != '=' && s[p] != '>' && s[p] != '/') p++;
        size_t length = p - start;
        while (p < n && space((unsigned char) s[p])) p++;
        const char *value = s + p;
        size_t value_length = 0;
        if (p < n && s[p] == '=') {
            p++;
            while (p < n && space((unsigned char) s[p])) p++;
            if (p < n && (s[p] == '"' || s[p] == '\'')) {
                char quote = s[p++];
                value = s + p;
                while (p < n && s[p] != quote) p++;
                value_length = (size_t) (s + p - value);
                if (p < n) p++;
            } else {
                value = s + p;
                while (p < n && !space((unsigned char) s[p]) && s[p] != '>') p++;
                value_length = (size_t) (s + p - value);
            }
        }
        for (int w = 0; w < 4; w++) {
            if (strlen(wanted[w]) == length && find(s, start, start + length, wanted[w]) == start && !attributes[w].value) {
                attributes[w].value = value;
                attributes[w].length = value_length;
            }
        }
    }
    if (p < n) p++;
    tag(l, name, end, attributes);
    if (!end && (strcmp(name, "script") == 0 || strcmp(name, "style") == 0 || strcmp(name, "title") == 0)) {
        char closing[16];
        snprintf(closing, sizeof closing, "</%s", name);
        size_t close = find(s, p, n, closing);
        if (name[0] == 't' && !l->has_title) {
            decode(&l->title, s + p, close - p);
            l->has_title = 1;
        }
        if (name[1] == 'c' && close > p) l->scripts++;
        return close;
    }
    return p;
}

static void walk(Layout *l, const char *s, size_t n) {
    size_t i = 0;
    while (i < n && !l->stop) {
        if (l->y > MAX_HEIGHT) { l->stop = 1; break; }
        if (s[i] == '<' && i + 1 < n) {
            if (find(s, i, i + 4 <= n ? i + 4 : n, "<!--") == i) {
                size_t close = find(s, i + 4, n, "-->");
                i = close < n ? close + 3 : n;
                continue;
            }
            if (s[i + 1] == '!' || s[i + 1] == '?') {
                while (i < n && s[i] != '>') i++;
                i++;
                continue;
            }
            if (s[i + 1] == '/' || (lower((unsigned char) s[i + 1]) >= 'a' && lower((unsigned char) s[i + 1]) <= 'z')) {
                i = read_tag(l, s, i, n);
                continue;
            }
        }
        size_t end = i + 1;
        while (end < n && s[end] != '<') end++;
        text(l, s + i, end - i);
        i = end;
    }
}

static unsigned int be32(const unsigned char *p) {
    return (unsigned) p[0] << 24 | (unsigned) p[1] << 16 | (unsigned) p[2] << 8 | p[3];
}

/* Reads a resource pack; returns 0 when it is cut short or malformed. */
static int unpack(const unsigned char *s, size_t n, const char **html, size_t *html_length, Entry *entries, int *count) {
    size_t p = 8;
    if (n < p + 4) return 0;
    unsigned int length = be32(s + p);
    p += 4;
    if (length > n - p) return 0;
    *html = (const char *) s + p;
    *html_length = length;
    p += length;
    if (n - p < 4) return 0;
    unsigned int entry_count = be32(s + p);
    p += 4;
    if (entry_count > MAX_RESOURCES) return 0;
    for (unsigned int i = 0; i < entry_count; i++) {
        if (n - p < 8) return 0;
        entries[i].id = (int) be32(s + p);
        entries[i].length = be32(s + p + 4);
        p += 8;
        if (entries[i].length > n - p) return 0;
        entries[i].content = s + p;
        p += entries[i].length;
    }
    *count = (int) entry_count;
    return p == n;
}

JNIEXPORT jbyteArray JNICALL Java_com_torrorel_browser_NativeEngine_render(
        JNIEnv *env, jclass type, jbyteArray input, jint viewport, jobject measurer) {
    (void) type;
    jsize n = input ? (*env)->GetArrayLength(env, input) : 0;
    unsigned char *bytes = malloc(n ? (size_t) n : 1);
    if (!bytes) return NULL;
    if (n) (*env)->GetByteArrayRegion(env, input, 0, n, (jbyte *) bytes);

    Layout *l = calloc(1, sizeof *l);
    if (!l) { free(bytes); return NULL; }
    l->env = env;
    l->measurer = measurer;
    if (measurer) l->measure = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, measurer), "measure", "([BFZ)F");
    l->left = l->x = MARGIN;
    l->right = viewport - MARGIN;
    l->y = MARGIN;
    l->manifest = viewport == 0;

    const char *html = (const char *) bytes;
    size_t html_length = (size_t) n;
    Entry entries[MAX_RESOURCES];
    l->entries = entries;
    int pack = n >= 8 && memcmp(bytes, "DUHA-R1\0", 8) == 0;
    if ((*env)->ExceptionCheck(env)) {
        /* The measurer has no measure method: the exception reaches the caller. */
    } else if (pack && (l->manifest || !unpack(bytes, (size_t) n, &html, &html_length, entries, &l->entry_count))) {
        puts_(&l->out, "{\"error\":\"Motor kaynak paketini okuyamadı.\"}");
    } else if (l->manifest) {
        puts_(&l->out, "{\"resources\":[");
        walk(l, html, html_length);
        puts_(&l->out, "],\"base\":");
        if (l->has_base) put_json(&l->out, l->base.data ? l->base.data : "", l->base.len);
        else puts_(&l->out, "null");
        putf(&l->out, ",\"limited\":%s}", l->resources > MAX_RESOURCES ? "true" : "false");
    } else {
        puts_(&l->out, "{\"version\":2,\"commands\":[");
        walk(l, html, html_length);
        flush_line(l);
        float height = l->y + MARGIN;
        puts_(&l->out, "],\"title\":");
        Buf title = {0};
        for (size_t i = 0; i < l->title.len; i++) {
            if (!space((unsigned char) l->title.data[i])) put(&title, l->title.data + i, 1);
            else if (title.len && i + 1 < l->title.len && !space((unsigned char) l->title.data[i + 1])) put(&title, " ", 1);
        }
        if (title.len) put_json(&l->out, title.data, title.len);
        else put_json(&l->out, "Adsız belge", strlen("Adsız belge"));
        free(title.data);
        putf(&l->out, ",\"width\":%d,\"height\":%.1f,\"anchors\":{", viewport, height);
        if (l->anchors.len) put(&l->out, l->anchors.data, l->anchors.len);
        puts_(&l->out, "},\"warnings\":[");
        int warnings = 0;
        if (l->stop) { puts_(&l->out, "\"Belge çok uzun; kalan bölümü gösterilmedi.\""); warnings++; }
        if (l->scripts) { putf(&l->out, "%s\"Sayfadaki %d betik çalıştırılmadı.\"", warnings++ ? "," : "", l->scripts); }
        if (l->missing_images) putf(&l->out, "%s\"%d görsel gösterilmedi.\"", warnings ? "," : "", l->missing_images);
        puts_(&l->out, "]}");
    }

    jbyteArray result = NULL;
    if (!(*env)->ExceptionCheck(env) && l->out.len) {
        result = (*env)->NewByteArray(env, (jsize) l->out.len);
        if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) l->out.len, (const jbyte *) l->out.data);
    }
    for (int i = 0; i < l->piece_count; i++) { free(l->pieces[i].text.data); free(l->pieces[i].href); }
    for (int i = 0; i < l->anchor_count; i++) free(l->anchor_ids[i]);
    free(l->out.data); free(l->anchors.data); free(l->title.data); free(l->base.data); free(l->href);
    free(l);
    free(bytes);
    return result;
}
