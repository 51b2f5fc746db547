/*
 * Stand-in for the amsip SIP/media engine library (libvbyantisip*.so), which is not available
 * here. Written from the app's call sites (com/beldanix/amsip/AmsipTask.java's native
 * declarations, as softphone/amsip/SoftphoneEngine, SoftphoneTerminal and AmSipCall call them):
 * it implements the 62 natives the app calls, keeps the state a SIP stack would keep
 * (registrations, calls with their cid/did/tid) and queues the events the engine reads through
 * ameventwait, in the order a SIP exchange produces them. There is no network and no media: the
 * "far end" is simulated here and driven by the host through com.beldanix.amsip.AmsipFarEnd
 * (same library; see that class for the host's view).
 *
 * Ids: rid (registration), cid (call), did (dialog) and tid (transaction) come from four
 * counters that only grow, so a stale id never names a new object. The ids the app passes follow
 * its call sites, not AmsipTask's parameter names: amsessionanswer(tid, did, code, x),
 * amsessionstop(cid, did, code), amsessionhold/offhold/inactive/mute/refer/dtmf(did, ...).
 *
 * Events (exosip numbering, AmsipTask's EXOSIP_* constants):
 *   amregisterstart            -> 0 REGISTRATION_SUCCESS {rid, 200, contact ";expires=N", expires N}
 *                                 (then the INVITE of an incoming call waiting for a registration);
 *                                 like a stack, it refreshes the registration at 9/10 of N and
 *                                 reports the success again
 *   amregisterrefresh          -> 0 {rid, expires N}
 *   amregisterstop             -> 0 {rid, request expires "0"}  (the unregister completes)
 *   amsessionstart             -> 5 PROCEEDING {cid, 100}, 6 RINGING {cid, did, 180},
 *                                 then after the answer delay 7 ANSWERED {200} or a failure (9/10/11)
 *   AmsipFarEnd.incomingCall   -> 2 CALL_INVITE {cid, did, tid, request user, from, to}
 *   amsessionanswer(.., 200)   -> 12 ACK;  (.., >=300) -> 22 RELEASED
 *   amsessionhold/offhold/inactive on an answered call -> 7 ANSWERED {200}
 *   amsessionsenddtmfwithduration (SIP INFO)           -> 16 CALL_MESSAGE_ANSWERED {INFO, 200}
 *   amsessionrefer             -> 16 {REFER, 202}, 14 CALL_MESSAGE_NEW {NOTIFY, event: refer},
 *                                 21 CLOSED (the transferred party hangs up)
 *   amsessionstop              -> answered: 16 {BYE, 200} then 22 RELEASED; otherwise 22;
 *                                 nothing when the far end had already ended the call
 *   AmsipFarEnd.hangUp         -> answered: 21 CLOSED; incoming ringing: 13 CANCELLED + 22;
 *                                 outgoing not answered: 11 GLOBALFAILURE {603 Decline}
 * Header getters return NULL for an absent header. A handle from ameventwait stays valid until
 * ameventrelease (or amquit); getters on an unknown handle return 0/NULL.
 *
 * Thread-safety: one mutex guards all state; ameventwait blocks on a condition variable
 * (CLOCK_MONOTONIC) until an event is due or its timeout passes. Natives are called from the
 * app's main thread, AmsipTask's pump thread and a DNS thread.
 *
 * Set AMSIP_STANDIN_LOG=1 in the environment to trace calls and events on stderr.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define STANDIN_VERSION "5.0-standin"
#define MAX_DELIVERED 1024 /* handles not released yet; older ones are dropped beyond this */
#define MAX_ENDED_CALLS 64 /* ended calls kept for AmsipFarEnd.state() */

/* ---------------------------------------------------------------- data */

typedef struct header {
    char *name;
    char *value;
    struct header *next;
} header;

typedef struct event {
    jlong handle; /* 0 while queued */
    long long seq;
    long long due_ms;
    int type, rid, cid, did, tid, status;
    char *reason, *method, *req_user;
    header *req, *resp;
    struct event *next;
} event;

typedef struct account {
    int rid;
    int expires;
    int registered;
    long long refresh_at; /* when the stack refreshes it (and reports success again) */
    char *user;   /* login.community */
    char *domain; /* server */
    struct account *next;
} account;

typedef struct call {
    int cid, did, tid;
    int incoming;
    int answered;        /* 200 OK delivered (outgoing) or given (incoming) */
    long long answered_at;
    int held;
    int far_closed;      /* the far end ended it (event queued) */
    int closed_seen;     /* a final event for it was handed to the app */
    int released;        /* the app stopped it: kept only for AmsipFarEnd.state() */
    char *user, *domain; /* our side */
    char *peer;          /* far end number */
    char *to;            /* To of an outgoing INVITE, as the app gave it */
    char *refer_to;
    char digits[256];
    struct call *next;
} call;

typedef struct waiting_call {
    char *number, *name;
    struct waiting_call *next;
} waiting_call;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond;
static int cond_ready = 0;

static event *pending = NULL;   /* queued, not handed out yet */
static event *delivered = NULL; /* handed out, not released yet */
static int delivered_count = 0;
static account *accounts = NULL;
static call *calls = NULL;
static waiting_call *waiting = NULL;

static long long seq_counter = 0;
static jlong handle_counter = 0;
static int rid_counter = 0, cid_counter = 0, did_counter = 0, tid_counter = 0;

static int answer_code = 200;
static int answer_delay_ms = 1000;
static char transport[8] = "UDP";
static char gateway_ip[64] = "";
static int trace = -1;

/* ---------------------------------------------------------------- helpers */

static void logf_(const char *fmt, ...) {
    if (trace < 0) {
        const char *v = getenv("AMSIP_STANDIN_LOG");
        trace = (v != NULL && *v != '\0' && strcmp(v, "0") != 0);
    }
    if (!trace) return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "[amsip-standin] ");
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000LL + ts.tv_nsec / 1000000LL;
}

static char *dupstr(const char *s) {
    return s ? strdup(s) : NULL;
}

/* A Java String as a malloc'd C string (NULL for null). */
static char *jdup(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static const char *reason_for(int status) {
    switch (status) {
        case 100: return "Trying";
        case 180: return "Ringing";
        case 183: return "Session Progress";
        case 200: return "OK";
        case 202: return "Accepted";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 408: return "Request Timeout";
        case 480: return "Temporarily Unavailable";
        case 486: return "Busy Here";
        case 487: return "Request Terminated";
        case 488: return "Not Acceptable Here";
        case 500: return "Server Internal Error";
        case 503: return "Service Unavailable";
        case 600: return "Busy Everywhere";
        case 603: return "Decline";
        default: return status >= 400 ? "Error" : NULL;
    }
}

/* user and host of "<sip:user@host;params>" or "sip:user@host" ("Name" <...> allowed). */
static void parse_uri(const char *uri, char **user, char **host) {
    *user = NULL;
    *host = NULL;
    if (uri == NULL) return;
    const char *p = strchr(uri, '<');
    p = p ? p + 1 : uri;
    const char *colon = strstr(p, "sip:");
    if (colon) p = colon + 4;
    else if ((colon = strstr(p, "sips:")) != NULL) p = colon + 5;
    const char *at = strchr(p, '@');
    const char *end = p + strcspn(p, ">"); /* a user part may hold ';' and '?' (8000;lra=0612) */
    if (at != NULL && at < end) {
        *user = strndup(p, (size_t) (at - p));
        p = at + 1;
    }
    size_t hl = strcspn(p, ">;?");
    if (hl > 0) *host = strndup(p, hl);
}

static void local_ip(char *out, size_t n) {
    struct ifaddrs *ifs = NULL, *i;
    snprintf(out, n, "127.0.0.1");
    if (getifaddrs(&ifs) != 0) return;
    for (i = ifs; i != NULL; i = i->ifa_next) {
        if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET) continue;
        struct sockaddr_in *a = (struct sockaddr_in *) i->ifa_addr;
        if ((ntohl(a->sin_addr.s_addr) >> 24) == 127) continue;
        inet_ntop(AF_INET, &a->sin_addr, out, (socklen_t) n);
        break;
    }
    freeifaddrs(ifs);
}

/* ---------------------------------------------------------------- events (lock held) */

static void add_header(header **list, const char *name, const char *value) {
    header *h = calloc(1, sizeof(header));
    h->name = strdup(name);
    h->value = strdup(value);
    while (*list) list = &(*list)->next;
    *list = h;
}

static void free_event(event *e) {
    header *h, *n;
    for (h = e->req; h; h = n) { n = h->next; free(h->name); free(h->value); free(h); }
    for (h = e->resp; h; h = n) { n = h->next; free(h->name); free(h->value); free(h); }
    free(e->reason);
    free(e->method);
    free(e->req_user);
    free(e);
}

static event *new_event(int type, int rid, int cid, int did, int tid, int status, const char *method) {
    event *e = calloc(1, sizeof(event));
    e->type = type;
    e->rid = rid;
    e->cid = cid;
    e->did = did;
    e->tid = tid;
    e->status = status;
    e->method = dupstr(method);
    e->reason = dupstr(status > 0 ? reason_for(status) : NULL);
    return e;
}

/* Queue e to be handed out delay_ms from now, after everything already due by then. */
static void queue_event(event *e, int delay_ms) {
    e->seq = ++seq_counter;
    e->due_ms = now_ms() + (delay_ms > 0 ? delay_ms : 0);
    event **p = &pending;
    while (*p) p = &(*p)->next;
    *p = e;
    logf_("queue type=%d rid=%d cid=%d did=%d tid=%d status=%d method=%s in %d ms", e->type, e->rid, e->cid,
          e->did, e->tid, e->status, e->method ? e->method : "-", delay_ms);
    pthread_cond_broadcast(&cond);
}

/* Drop the queued (not yet handed out) events of a call; returns how many. */
static int purge_pending(int cid) {
    int n = 0;
    event **p = &pending;
    while (*p) {
        if ((*p)->cid == cid && (*p)->rid == 0) {
            event *e = *p;
            *p = e->next;
            free_event(e);
            n++;
        } else {
            p = &(*p)->next;
        }
    }
    return n;
}

static event *find_delivered(jlong handle) {
    event *e;
    if (handle == 0) return NULL;
    for (e = delivered; e; e = e->next)
        if (e->handle == handle) return e;
    return NULL;
}

static void clear_events(void) {
    event *e, *n;
    for (e = pending; e; e = n) { n = e->next; free_event(e); }
    for (e = delivered; e; e = n) { n = e->next; free_event(e); }
    pending = delivered = NULL;
    delivered_count = 0;
}

/* ---------------------------------------------------------------- accounts and calls (lock held) */

static account *find_account(int rid) {
    account *a;
    for (a = accounts; a; a = a->next)
        if (a->rid == rid) return a;
    return NULL;
}

static void remove_account(int rid) {
    account **p = &accounts;
    while (*p) {
        if ((*p)->rid == rid) {
            account *a = *p;
            *p = a->next;
            free(a->user);
            free(a->domain);
            free(a);
            return;
        }
        p = &(*p)->next;
    }
}

static void clear_accounts(void) {
    while (accounts) remove_account(accounts->rid);
}

static call *find_call_cid(int cid) {
    call *c;
    if (cid <= 0) return NULL;
    for (c = calls; c; c = c->next)
        if (c->cid == cid && !c->released) return c;
    return NULL;
}

static call *find_call_did(int did) {
    call *c;
    if (did <= 0) return NULL;
    for (c = calls; c; c = c->next)
        if (c->did == did && !c->released) return c;
    return NULL;
}

static call *find_call_tid(int tid) {
    call *c;
    if (tid <= 0) return NULL;
    for (c = calls; c; c = c->next)
        if (c->tid == tid && !c->released) return c;
    return NULL;
}

static call *find_any_call(int cid) { /* live or ended, for AmsipFarEnd */
    call *c;
    for (c = calls; c; c = c->next)
        if (c->cid == cid) return c;
    return NULL;
}

static void free_call(call *c) {
    free(c->user);
    free(c->domain);
    free(c->peer);
    free(c->to);
    free(c->refer_to);
    free(c);
}

/* Ended calls are kept for AmsipFarEnd.state(), at most MAX_ENDED_CALLS (the oldest go first). */
static void prune_ended(void) {
    int ended = 0;
    call *c;
    for (c = calls; c; c = c->next) ended += c->released;
    call **p = &calls;
    while (*p && ended > MAX_ENDED_CALLS) {
        if ((*p)->released) {
            call *o = *p;
            *p = o->next;
            free_call(o);
            ended--;
        } else {
            p = &(*p)->next;
        }
    }
}

/* The app is done with the call. */
static void release_call(call *c) {
    c->released = 1;
    prune_ended();
}

/* aminit/amquit: every call is over. */
static void release_all_calls(void) {
    call *c;
    for (c = calls; c; c = c->next) c->released = 1;
    prune_ended();
}

static call *new_call(int incoming, const char *user, const char *domain, const char *peer) {
    call *c = calloc(1, sizeof(call));
    c->cid = ++cid_counter;
    c->tid = ++tid_counter;
    c->did = 0;
    c->incoming = incoming;
    c->user = dupstr(user ? user : "");
    c->domain = dupstr(domain ? domain : "localhost");
    c->peer = dupstr(peer ? peer : "");
    call **p = &calls;
    while (*p) p = &(*p)->next;
    *p = c;
    return c;
}

/* The far end calls account a. */
static int deliver_incoming(account *a, const char *number, const char *name) {
    call *c = new_call(1, a->user, a->domain, number);
    c->did = ++did_counter;
    event *e = new_event(2, 0, c->cid, c->did, c->tid, 0, "INVITE");
    e->req_user = dupstr(a->user);
    char buf[512];
    if (name != NULL && *name != '\0')
        snprintf(buf, sizeof buf, "\"%s\" <sip:%s@%s>", name, number, a->domain);
    else
        snprintf(buf, sizeof buf, "<sip:%s@%s>", number, a->domain);
    add_header(&e->req, "from", buf);
    snprintf(buf, sizeof buf, "<sip:%s@%s>", a->user, a->domain);
    add_header(&e->req, "to", buf);
    snprintf(buf, sizeof buf, "<sip:%s@%s>", number, a->domain);
    add_header(&e->req, "contact", buf);
    queue_event(e, 0);
    return c->cid;
}

static void deliver_waiting(account *a) {
    while (waiting != NULL) {
        waiting_call *w = waiting;
        waiting = w->next;
        deliver_incoming(a, w->number, w->name);
        free(w->number);
        free(w->name);
        free(w);
    }
}

/* A stack refreshes a registration before it expires: at 9/10 of its life here. */
static long long next_refresh(int expires) {
    long long ms = (long long) expires * 900LL;
    return now_ms() + (ms < 1000 ? 1000 : ms);
}

static void queue_registration(account *a, int expires) {
    event *e = new_event(0, a->rid, 0, 0, ++tid_counter, 200, "REGISTER");
    char buf[512], ip[64];
    if (expires > 0) {
        local_ip(ip, sizeof ip);
        snprintf(buf, sizeof buf, "<sip:%s@%s:5060;transport=%s>;expires=%d", a->user, ip, transport, expires);
        add_header(&e->resp, "contact", buf);
    }
    snprintf(buf, sizeof buf, "%d", expires > 0 ? expires : 0);
    add_header(&e->req, "expires", buf);
    queue_event(e, 0);
}

/* A final (failure or end) event of a call reached the app. */
static int is_final(const event *e) {
    switch (e->type) {
        case 13: case 21: case 22: return 1;
        case 4: case 8: case 9: case 10: case 11:
            return e->status != 401 && e->status != 407 && e->status / 100 != 3;
        default: return 0;
    }
}

/* What the far end sees once an event has been handed to the app. */
static void on_handed_out(const event *e) {
    if (e->rid != 0) return;
    call *c = find_call_cid(e->cid);
    if (c == NULL) return;
    if ((e->type == 7 || e->type == 12) && !c->answered) {
        c->answered = 1;
        c->answered_at = now_ms();
    }
    if (is_final(e)) {
        c->closed_seen = 1;
        c->far_closed = 1;
    }
}

/* The far end ends call c (lock held). */
static int far_hang_up(call *c) {
    if (c->far_closed || c->released) return 0;
    purge_pending(c->cid);
    c->far_closed = 1;
    if (c->answered) {
        queue_event(new_event(21, 0, c->cid, c->did, ++tid_counter, 0, "BYE"), 0);
    } else if (c->incoming) {
        queue_event(new_event(13, 0, c->cid, c->did, c->tid, 0, "CANCEL"), 0);
        queue_event(new_event(22, 0, c->cid, c->did, 0, 0, NULL), 0);
    } else {
        queue_event(new_event(11, 0, c->cid, c->did, c->tid, 603, "INVITE"), 0);
    }
    return 1;
}

/* ---------------------------------------------------------------- JNI: AmsipTask */

#define TASK(ret, name) JNIEXPORT ret JNICALL Java_com_beldanix_amsip_AmsipTask_##name

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    pthread_mutex_lock(&lock);
    if (!cond_ready) {
        pthread_condattr_t attr;
        pthread_condattr_init(&attr);
        pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
        pthread_cond_init(&cond, &attr);
        pthread_condattr_destroy(&attr);
        cond_ready = 1;
    }
    pthread_mutex_unlock(&lock);
    return JNI_VERSION_1_6;
}

TASK(void, registeraudio)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

TASK(jint, aminit)(JNIEnv *env, jobject self, jint debug) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    logf_("aminit(%d)", debug);
    clear_events();
    clear_accounts();
    release_all_calls();
    snprintf(transport, sizeof transport, "UDP");
    gateway_ip[0] = '\0';
    pthread_mutex_unlock(&lock);
    return 0;
}

TASK(jint, amquit)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    logf_("amquit()");
    clear_events();
    clear_accounts();
    release_all_calls();
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&lock);
    return 0;
}

TASK(jint, amnetworkstart)(JNIEnv *env, jobject self, jstring proto, jint port) {
    (void) self; (void) port;
    char *p = jdup(env, proto);
    if (p == NULL) return -1;
    pthread_mutex_lock(&lock);
    snprintf(transport, sizeof transport, "%s", p);
    logf_("amnetworkstart(%s)", p);
    pthread_mutex_unlock(&lock);
    free(p);
    return 0;
}

TASK(jstring, amoptiongetversion)(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

/* Options: accepted and ignored (nothing here uses codecs, audio or DSCP). */
TASK(jint, amoptionsetuseragent)(JNIEnv *env, jobject self, jstring ua) { (void) env; (void) self; (void) ua; return 0; }
TASK(jint, amcodecinfomodify)(JNIEnv *env, jobject self, jint pt, jint payload, jstring name, jint rate, jint ch, jint bitrate) {
    (void) env; (void) self; (void) payload; (void) name; (void) rate; (void) ch; (void) bitrate;
    return (pt >= 0 && pt < 10) ? 0 : -1;
}
TASK(jint, amcodecattrmodify)(JNIEnv *env, jobject self, jint a, jint b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amvideocodecattrmodify)(JNIEnv *env, jobject self, jint a, jint b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amoptionenableechocanceller)(JNIEnv *env, jobject self, jint a, jint b, jint c) { (void) env; (void) self; (void) a; (void) b; (void) c; return 0; }
TASK(jint, amoptionsetvolumegain)(JNIEnv *env, jobject self, jfloat a, jfloat b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amoptionsetaudiooptioninteger)(JNIEnv *env, jobject self, jint a, jint b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amoptionenablewebrtcapm)(JNIEnv *env, jobject self, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h, jint i, jint j, jint k) {
    (void) env; (void) self; (void) a; (void) b; (void) c; (void) d; (void) e; (void) f; (void) g; (void) h; (void) i; (void) j; (void) k;
    return 0;
}
TASK(jint, amoptionsetoptioninteger)(JNIEnv *env, jobject self, jint a, jint b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amoptionsetoptionstring)(JNIEnv *env, jobject self, jint a, jstring b) { (void) env; (void) self; (void) a; (void) b; return 0; }
TASK(jint, amoptionsetdnscapabilities)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionsetsupportedextensions)(JNIEnv *env, jobject self, jstring a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionenablesessiontimers)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionsetinitialaudioport)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionselectinsoundcard)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionselectoutsoundcard)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionsetallowedmethods)(JNIEnv *env, jobject self, jstring a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionsetaudiodscp)(JNIEnv *env, jobject self, jint a) { (void) env; (void) self; (void) a; return 0; }
TASK(jint, amoptionsetpasswordforusername)(JNIEnv *env, jobject self, jstring realm, jstring user, jstring pwd, jstring ha1) {
    (void) env; (void) self; (void) realm; (void) user; (void) pwd; (void) ha1;
    return 0;
}

TASK(jint, amoptionsetipv4forgateway)(JNIEnv *env, jobject self, jstring ip) {
    (void) self;
    char *s = jdup(env, ip);
    pthread_mutex_lock(&lock);
    snprintf(gateway_ip, sizeof gateway_ip, "%s", s ? s : "");
    pthread_mutex_unlock(&lock);
    free(s);
    return 0;
}

TASK(jstring, amnetworkguessip)(JNIEnv *env, jobject self, jint family) {
    (void) self; (void) family;
    char ip[64];
    local_ip(ip, sizeof ip);
    return (*env)->NewStringUTF(env, ip);
}

/* ------------------------------------------------ registration */

TASK(jint, amregisterstart)(JNIEnv *env, jobject self, jstring from, jstring proxy, jstring contact, jint expires) {
    (void) self; (void) proxy; (void) contact;
    char *f = jdup(env, from);
    char *user, *host;
    parse_uri(f, &user, &host);
    free(f);
    if (user == NULL || *user == '\0' || host == NULL) {
        free(user);
        free(host);
        return -1;
    }
    pthread_mutex_lock(&lock);
    account *a = calloc(1, sizeof(account));
    a->rid = ++rid_counter;
    a->user = user;
    a->domain = host;
    a->expires = expires > 0 ? expires : 3600;
    a->registered = 1;
    a->refresh_at = next_refresh(a->expires);
    a->next = accounts;
    accounts = a;
    logf_("amregisterstart(%s@%s, %d) = %d", user, host, expires, a->rid);
    queue_registration(a, a->expires);
    deliver_waiting(a);
    int rid = a->rid;
    pthread_mutex_unlock(&lock);
    return rid;
}

TASK(jint, amregisterrefresh)(JNIEnv *env, jobject self, jint rid, jint expires) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    account *a = find_account(rid);
    int r = -1;
    if (a != NULL) {
        if (expires > 0) a->expires = expires;
        a->registered = expires != 0;
        a->refresh_at = next_refresh(a->expires);
        queue_registration(a, expires != 0 ? a->expires : 0);
        if (expires == 0) remove_account(rid);
        r = 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amregisterremove)(JNIEnv *env, jobject self, jint rid) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    int r = find_account(rid) ? 0 : -1;
    remove_account(rid);
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amregisterstop)(JNIEnv *env, jobject self, jint rid) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    account *a = find_account(rid);
    int r = -1;
    if (a != NULL) {
        logf_("amregisterstop(%d)", rid);
        queue_registration(a, 0);
        remove_account(rid);
        r = 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

/* ------------------------------------------------ events */

TASK(jlong, ameventwait)(JNIEnv *env, jobject self, jint sec, jint msec) {
    (void) env; (void) self;
    long long deadline = now_ms() + (long long) sec * 1000LL + msec;
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (;;) {
        long long now = now_ms();
        event **best = NULL, **p;
        long long next_due = -1;
        account *a;
        for (a = accounts; a; a = a->next) {
            if (!a->registered) continue;
            if (a->refresh_at <= now) {
                queue_registration(a, a->expires);
                a->refresh_at = next_refresh(a->expires);
            }
            if (next_due < 0 || a->refresh_at < next_due) next_due = a->refresh_at;
        }
        for (p = &pending; *p; p = &(*p)->next) {
            if ((*p)->due_ms <= now) {
                if (best == NULL || (*p)->due_ms < (*best)->due_ms ||
                    ((*p)->due_ms == (*best)->due_ms && (*p)->seq < (*best)->seq))
                    best = p;
            } else if (next_due < 0 || (*p)->due_ms < next_due) {
                next_due = (*p)->due_ms;
            }
        }
        if (best != NULL) {
            event *e = *best;
            *best = e->next;
            e->handle = ++handle_counter;
            e->next = delivered;
            delivered = e;
            if (++delivered_count > MAX_DELIVERED) { /* the app lost some handles: drop the oldest */
                event **q = &delivered;
                while ((*q)->next) q = &(*q)->next;
                free_event(*q);
                *q = NULL;
                delivered_count--;
            }
            on_handed_out(e);
            handle = e->handle;
            logf_("event %lld: type=%d rid=%d cid=%d did=%d status=%d", (long long) handle, e->type, e->rid,
                  e->cid, e->did, e->status);
            break;
        }
        if (now >= deadline) break;
        long long until = deadline;
        if (next_due >= 0 && next_due < until) until = next_due;
        struct timespec ts;
        ts.tv_sec = (time_t) (until / 1000);
        ts.tv_nsec = (long) ((until % 1000) * 1000000L);
        pthread_cond_timedwait(&cond, &lock, &ts);
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

TASK(void, ameventrelease)(JNIEnv *env, jobject self, jlong evt) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    event **p = &delivered;
    while (*p) {
        if ((*p)->handle == evt) {
            event *e = *p;
            *p = e->next;
            free_event(e);
            delivered_count--;
            break;
        }
        p = &(*p)->next;
    }
    pthread_mutex_unlock(&lock);
}

#define EVENT_INT_GETTER(name, field)                              \
    TASK(jint, name)(JNIEnv *env, jobject self, jlong evt) {       \
        (void) env; (void) self;                                   \
        pthread_mutex_lock(&lock);                                 \
        event *e = find_delivered(evt);                            \
        jint v = e ? e->field : 0;                                 \
        pthread_mutex_unlock(&lock);                               \
        return v;                                                  \
    }

EVENT_INT_GETTER(ameventgettype, type)
EVENT_INT_GETTER(ameventgetcid, cid)
EVENT_INT_GETTER(ameventgetdid, did)
EVENT_INT_GETTER(ameventgetrid, rid)
EVENT_INT_GETTER(ameventgettid, tid)
EVENT_INT_GETTER(ameventgetstatuscode, status)

#define EVENT_STR_GETTER(name, field)                              \
    TASK(jstring, name)(JNIEnv *env, jobject self, jlong evt) {    \
        (void) self;                                               \
        pthread_mutex_lock(&lock);                                 \
        event *e = find_delivered(evt);                            \
        char *v = e ? dupstr(e->field) : NULL;                     \
        pthread_mutex_unlock(&lock);                               \
        jstring r = jstr(env, v);                                  \
        free(v);                                                   \
        return r;                                                  \
    }

EVENT_STR_GETTER(ameventgetreason, reason)
EVENT_STR_GETTER(ameventgetmethod, method)
EVENT_STR_GETTER(ameventgetrequestusername, req_user)

/* The index-th header called name (case-insensitive) of the request or response; NULL if none. */
static jstring get_header(JNIEnv *env, jlong evt, jstring jname, jint index, int request) {
    char *name = jdup(env, jname);
    if (name == NULL || index < 0) {
        free(name);
        return NULL;
    }
    char *v = NULL;
    pthread_mutex_lock(&lock);
    event *e = find_delivered(evt);
    if (e != NULL) {
        header *h;
        int i = 0;
        for (h = request ? e->req : e->resp; h; h = h->next) {
            if (strcasecmp(h->name, name) == 0 && i++ == index) {
                v = strdup(h->value);
                break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    free(name);
    jstring r = jstr(env, v);
    free(v);
    return r;
}

TASK(jstring, ameventgetrequestheader)(JNIEnv *env, jobject self, jlong evt, jstring name, jint index) {
    (void) self;
    return get_header(env, evt, name, index, 1);
}

TASK(jstring, ameventgetresponseheader)(JNIEnv *env, jobject self, jlong evt, jstring name, jint index) {
    (void) self;
    return get_header(env, evt, name, index, 0);
}

/* uri + "?header=value" (or "&..."), the value %-escaped as a URI header. */
TASK(jstring, ammessageaddheadertouri)(JNIEnv *env, jobject self, jstring juri, jstring jheader, jstring jvalue) {
    (void) self;
    char *uri = jdup(env, juri), *hdr = jdup(env, jheader), *val = jdup(env, jvalue);
    jstring r = NULL;
    if (uri != NULL && hdr != NULL) {
        const char *v = val ? val : "";
        size_t n = strlen(uri) + strlen(hdr) + 3 * strlen(v) + 4;
        char *out = malloc(n), *o;
        o = out + sprintf(out, "%s%c%s=", uri, strchr(uri, '?') ? '&' : '?', hdr);
        for (; *v; v++) {
            unsigned char ch = (unsigned char) *v;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ||
                strchr("-_.!~*'()[]/?:+$", ch))
                *o++ = (char) ch;
            else
                o += sprintf(o, "%%%02X", ch);
        }
        *o = '\0';
        r = (*env)->NewStringUTF(env, out);
        free(out);
    }
    free(uri);
    free(hdr);
    free(val);
    return r;
}

/* ------------------------------------------------ calls */

TASK(jint, amsessionstart)(JNIEnv *env, jobject self, jstring jfrom, jstring jto, jstring jroute, jstring jsubject) {
    (void) self; (void) jroute; (void) jsubject;
    char *from = jdup(env, jfrom), *to = jdup(env, jto);
    char *fu, *fh, *tu, *th;
    parse_uri(from, &fu, &fh);
    parse_uri(to, &tu, &th);
    jint cid = -1;
    if (to != NULL && tu != NULL && *tu != '\0') {
        pthread_mutex_lock(&lock);
        call *c = new_call(0, fu, th ? th : fh, tu);
        if (strchr(to, '<') == NULL) {
            c->to = malloc(strlen(to) + 3);
            sprintf(c->to, "<%s>", to);
        } else {
            c->to = strdup(to);
        }
        cid = c->cid;
        logf_("amsessionstart(%s -> %s) = %d", from ? from : "", to, cid);
        event *e = new_event(5, 0, c->cid, 0, c->tid, 100, "INVITE");
        add_header(&e->req, "to", c->to);
        queue_event(e, 0);
        c->did = ++did_counter;
        e = new_event(6, 0, c->cid, c->did, c->tid, 180, "INVITE");
        add_header(&e->req, "to", c->to);
        queue_event(e, 0);
        if (answer_code == 200) {
            e = new_event(7, 0, c->cid, c->did, c->tid, 200, "INVITE");
            add_header(&e->req, "to", c->to);
            queue_event(e, answer_delay_ms);
        } else if (answer_code >= 400 && answer_code < 700) {
            e = new_event(answer_code < 500 ? 9 : (answer_code < 600 ? 10 : 11), 0, c->cid, c->did, c->tid,
                          answer_code, "INVITE");
            queue_event(e, answer_delay_ms);
        }
        pthread_mutex_unlock(&lock);
    }
    free(from); free(to); free(fu); free(fh); free(tu); free(th);
    return cid;
}

TASK(jint, amsessionanswer)(JNIEnv *env, jobject self, jint tid, jint did, jint code, jint with_sdp) {
    (void) env; (void) self; (void) with_sdp;
    pthread_mutex_lock(&lock);
    call *c = find_call_tid(tid);
    if (c == NULL) c = find_call_did(did);
    int r = -1;
    if (c != NULL && !c->far_closed) {
        r = 0;
        logf_("amsessionanswer(cid %d, %d)", c->cid, code);
        if (code >= 200 && code < 300) {
            if (!c->answered) {
                c->answered = 1;
                c->answered_at = now_ms();
                queue_event(new_event(12, 0, c->cid, c->did, c->tid, 0, "ACK"), 0);
            }
        } else if (code >= 300) { /* refused: the INVITE transaction and the call end */
            c->far_closed = 1;
            queue_event(new_event(22, 0, c->cid, c->did, 0, 0, NULL), 0);
        }
    }
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amsessionanswerrequest)(JNIEnv *env, jobject self, jint tid, jint did, jint code) {
    (void) env; (void) self; (void) tid; (void) code;
    pthread_mutex_lock(&lock);
    int r = find_call_did(did) ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amsessionstop)(JNIEnv *env, jobject self, jint cid, jint did, jint code) {
    (void) env; (void) self; (void) code;
    pthread_mutex_lock(&lock);
    call *c = find_call_cid(cid);
    if (c == NULL) c = find_call_did(did);
    int r = -1;
    if (c != NULL) {
        r = 0;
        logf_("amsessionstop(cid %d, did %d, %d)", c->cid, did, code);
        purge_pending(c->cid);
        if (!c->closed_seen) { /* the far end hears of it: BYE if answered, CANCEL/refusal otherwise */
            if (c->answered && !c->far_closed)
                queue_event(new_event(16, 0, c->cid, c->did, ++tid_counter, 200, "BYE"), 0);
            queue_event(new_event(22, 0, c->cid, c->did, 0, 0, NULL), 0);
        }
        c->far_closed = 1;
        release_call(c);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

/* hold/unhold/inactive: a re-INVITE, answered 200 by the far end once the call is answered. */
static jint reinvite(int did, int hold) {
    pthread_mutex_lock(&lock);
    call *c = find_call_did(did);
    int r = -1;
    if (c != NULL && !c->far_closed) {
        r = 0;
        if (hold >= 0) c->held = hold;
        if (c->answered)
            queue_event(new_event(7, 0, c->cid, c->did, ++tid_counter, 200, "INVITE"), 0);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amsessionhold)(JNIEnv *env, jobject self, jint did, jstring wav) {
    (void) env; (void) self; (void) wav;
    return reinvite(did, 1);
}

TASK(jint, amsessionoffhold)(JNIEnv *env, jobject self, jint did) {
    (void) env; (void) self;
    return reinvite(did, 0);
}

TASK(jint, amsessioninactive)(JNIEnv *env, jobject self, jint did) {
    (void) env; (void) self;
    return reinvite(did, 1);
}

static jint session_exists(int did) {
    pthread_mutex_lock(&lock);
    int r = find_call_did(did) ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return r;
}

TASK(jint, amsessionmute)(JNIEnv *env, jobject self, jint did) { (void) env; (void) self; return session_exists(did); }
TASK(jint, amsessionunmute)(JNIEnv *env, jobject self, jint did) { (void) env; (void) self; return session_exists(did); }
TASK(jint, amsessionaddvideo)(JNIEnv *env, jobject self, jint did) { (void) env; (void) self; return session_exists(did); }
TASK(jint, amsessionrejectvideo)(JNIEnv *env, jobject self, jint did, jint reject) { (void) env; (void) self; (void) reject; return session_exists(did); }
TASK(jint, amsessionstopvideo)(JNIEnv *env, jobject self, jint did) { (void) env; (void) self; return session_exists(did); }
TASK(jint, amsessionrefreshwithnewsdpid)(JNIEnv *env, jobject self, jint did) { (void) env; (void) self; return session_exists(did); }

static jint dtmf(JNIEnv *env, int did, jstring jdigits, int sip_info) {
    char *d = jdup(env, jdigits);
    pthread_mutex_lock(&lock);
    call *c = find_call_did(did);
    int r = -1;
    if (c != NULL && d != NULL && !c->far_closed) {
        r = 0;
        size_t used = strlen(c->digits);
        snprintf(c->digits + used, sizeof c->digits - used, "%s", d);
        logf_("dtmf cid %d: %s", c->cid, d);
        if (sip_info)
            queue_event(new_event(16, 0, c->cid, c->did, ++tid_counter, 200, "INFO"), 0);
    }
    pthread_mutex_unlock(&lock);
    free(d);
    return r;
}

TASK(jint, amsessionsendrtpdtmf)(JNIEnv *env, jobject self, jint did, jstring digits) {
    (void) self;
    return dtmf(env, did, digits, 0);
}

TASK(jint, amsessionsenddtmfwithduration)(JNIEnv *env, jobject self, jint did, jstring digits, jint duration) {
    (void) self; (void) duration;
    return dtmf(env, did, digits, 1);
}

/* REFER: accepted, the progress NOTIFY'd, then the transferred party hangs up on us. */
TASK(jint, amsessionrefer)(JNIEnv *env, jobject self, jint did, jstring jreferto, jstring jfrom) {
    (void) self; (void) jfrom;
    char *referto = jdup(env, jreferto);
    pthread_mutex_lock(&lock);
    call *c = find_call_did(did);
    int r = -1;
    if (c != NULL && referto != NULL && c->answered && !c->far_closed) {
        r = 0;
        free(c->refer_to);
        c->refer_to = strdup(referto);
        logf_("amsessionrefer(cid %d -> %s)", c->cid, referto);
        event *e = new_event(16, 0, c->cid, c->did, ++tid_counter, 202, "REFER");
        queue_event(e, 0);
        e = new_event(14, 0, c->cid, c->did, ++tid_counter, 0, "NOTIFY");
        add_header(&e->req, "event", "refer");
        add_header(&e->req, "subscription-state", "terminated;reason=noresource");
        queue_event(e, 0);
        c->far_closed = 1;
        queue_event(new_event(21, 0, c->cid, c->did, ++tid_counter, 0, "BYE"), 0);
    }
    pthread_mutex_unlock(&lock);
    free(referto);
    return r;
}

/* The far end's URI on this dialog, which a REFER can point to. */
TASK(jstring, amsessiongetreferto)(JNIEnv *env, jobject self, jint did) {
    (void) self;
    char buf[512];
    int found = 0;
    pthread_mutex_lock(&lock);
    call *c = find_call_did(did);
    if (c != NULL && c->peer != NULL && *c->peer != '\0') {
        snprintf(buf, sizeof buf, "sip:%s@%s", c->peer, c->domain);
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found ? (*env)->NewStringUTF(env, buf) : NULL;
}

/* RTP statistics of an answered call (50 packets/s both ways, no loss); NULL before an answer. */
TASK(jobject, amsessiongetaudiostats)(JNIEnv *env, jobject self, jint did) {
    (void) self;
    pthread_mutex_lock(&lock);
    call *c = find_call_did(did);
    int ok = c != NULL && c->answered && !c->far_closed;
    long long ms = ok ? now_ms() - c->answered_at : 0;
    int held = ok ? c->held : 0;
    pthread_mutex_unlock(&lock);
    if (!ok) return NULL;

    jclass cls = (*env)->FindClass(env, "com/beldanix/amsip/AmsipRtpStats");
    if (cls == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    jmethodID set = (*env)->GetMethodID(env, cls, "AmsipRtpStatsSet", "(FFIIIIIIIFFFFFFFFIFFF)I");
    if (ctor == NULL || set == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jobject stats = (*env)->NewObject(env, cls, ctor, did);
    if (stats == NULL) { (*env)->ExceptionClear(env); return NULL; }

    int packets = (int) (ms / 20);
    float rate = held ? 0.0f : 80.0f; /* kbit/s of G.711 with headers */
    jvalue v[21];
    v[0].f = rate;      /* upload_rate */
    v[1].f = rate;      /* download_rate */
    v[2].i = packets;   /* incoming_received */
    v[3].i = packets;   /* incoming_expected */
    v[4].i = 0;         /* incoming_packetloss */
    v[5].i = 0;         /* incoming_outoftime */
    v[6].i = 0;         /* incoming_notplayed */
    v[7].i = 0;         /* incoming_discarded */
    v[8].i = packets;   /* outgoing_sent */
    v[9].f = 2.0f;      /* incoming_average_jitter */
    v[10].f = 1.0f;     /* rtcp_upload_rate */
    v[11].f = 1.0f;     /* rtcp_download_rate */
    v[12].f = rate;     /* rtp_upload_rate */
    v[13].f = rate;     /* rtp_download_rate */
    v[14].f = 0.0f;     /* other_upload_rate */
    v[15].f = 0.0f;     /* other_download_rate */
    v[16].f = 0.0f;     /* bad_download_rate */
    v[17].i = 40;       /* jitter_ms */
    v[18].f = 0.0f;     /* cur_packet_loss_fraction */
    v[19].f = 20.0f;    /* rtt */
    v[20].f = 0.0f;     /* remote_cur_packet_loss_fraction */
    (*env)->CallIntMethodA(env, stats, set, v);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    return stats;
}

/* ---------------------------------------------------------------- JNI: AmsipFarEnd (the host) */

#define FAR(ret, name) JNIEXPORT ret JNICALL Java_com_beldanix_amsip_AmsipFarEnd_##name

FAR(jint, incomingCall)(JNIEnv *env, jclass cls, jstring jnumber, jstring jname) {
    (void) cls;
    char *number = jdup(env, jnumber), *name = jdup(env, jname);
    if (number == NULL || *number == '\0') {
        free(number);
        number = strdup("anonymous");
    }
    pthread_mutex_lock(&lock);
    account *a;
    for (a = accounts; a && !a->registered; a = a->next) { }
    int cid = 0;
    if (a != NULL) {
        cid = deliver_incoming(a, number, name);
        free(number);
        free(name);
    } else { /* no registration yet: the INVITE follows the next one */
        waiting_call *w = calloc(1, sizeof(waiting_call));
        w->number = number;
        w->name = name;
        waiting_call **p = &waiting;
        while (*p) p = &(*p)->next;
        *p = w;
    }
    pthread_mutex_unlock(&lock);
    return cid;
}

FAR(jint, hangUp)(JNIEnv *env, jclass cls, jint cid) {
    (void) env; (void) cls;
    int n = 0;
    pthread_mutex_lock(&lock);
    call *c;
    for (c = calls; c; c = c->next)
        if (cid == 0 || c->cid == cid) n += far_hang_up(c);
    pthread_mutex_unlock(&lock);
    return n;
}

FAR(void, setAnswer)(JNIEnv *env, jclass cls, jint code, jint delay_ms) {
    (void) env; (void) cls;
    pthread_mutex_lock(&lock);
    answer_code = code;
    answer_delay_ms = delay_ms > 0 ? delay_ms : 0;
    pthread_mutex_unlock(&lock);
}

FAR(jintArray, calls)(JNIEnv *env, jclass cls) {
    (void) cls;
    jint ids[256];
    int n = 0;
    pthread_mutex_lock(&lock);
    call *c;
    for (c = calls; c && n < 256; c = c->next)
        if (!c->released && !c->far_closed) ids[n++] = c->cid;
    pthread_mutex_unlock(&lock);
    jintArray r = (*env)->NewIntArray(env, n);
    if (r != NULL) (*env)->SetIntArrayRegion(env, r, 0, n, ids);
    return r;
}

FAR(jstring, state)(JNIEnv *env, jclass cls, jint cid) {
    (void) cls;
    const char *s = NULL;
    pthread_mutex_lock(&lock);
    call *c = find_any_call(cid);
    if (c != NULL) {
        if (c->released || c->far_closed) s = "ended";
        else if (c->answered) s = c->held ? "held" : "answered";
        else s = c->incoming ? "ringing" : "calling";
    }
    pthread_mutex_unlock(&lock);
    return jstr(env, s);
}

FAR(jstring, digits)(JNIEnv *env, jclass cls, jint cid) {
    (void) cls;
    char buf[256];
    int found = 0;
    pthread_mutex_lock(&lock);
    call *c = find_any_call(cid);
    if (c != NULL) {
        snprintf(buf, sizeof buf, "%s", c->digits);
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found ? (*env)->NewStringUTF(env, buf) : NULL;
}

FAR(jstring, referTo)(JNIEnv *env, jclass cls, jint cid) {
    (void) cls;
    char *v = NULL;
    pthread_mutex_lock(&lock);
    call *c = find_any_call(cid);
    if (c != NULL) v = dupstr(c->refer_to);
    pthread_mutex_unlock(&lock);
    jstring r = jstr(env, v);
    free(v);
    return r;
}

FAR(jstring, to)(JNIEnv *env, jclass cls, jint cid) {
    (void) cls;
    char *v = NULL;
    pthread_mutex_lock(&lock);
    call *c = find_any_call(cid);
    if (c != NULL) v = dupstr(c->incoming ? c->user : c->peer);
    pthread_mutex_unlock(&lock);
    jstring r = jstr(env, v);
    free(v);
    return r;
}

FAR(jstring, from)(JNIEnv *env, jclass cls, jint cid) {
    (void) cls;
    char *v = NULL;
    pthread_mutex_lock(&lock);
    call *c = find_any_call(cid);
    if (c != NULL) v = dupstr(c->incoming ? c->peer : c->user);
    pthread_mutex_unlock(&lock);
    jstring r = jstr(env, v);
    free(v);
    return r;
}

FAR(jint, registrations)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    int n = 0;
    pthread_mutex_lock(&lock);
    account *a;
    for (a = accounts; a; a = a->next) n += a->registered;
    pthread_mutex_unlock(&lock);
    return n;
}
