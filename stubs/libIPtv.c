/*
 * Stand-in for the maker's native library libIPtv, which cannot be had. It is built by the pom and
 * loaded by BsnetCommunicator through -Djava.library.path.
 * - geturl(n) gives the address of route n of the stand-in server (stubs/java/stubs/StandInServer.java)
 *   on this machine; the host name is mapped to 127.0.0.1 by stubs/hosts.
 * - prepareStreamingRequest makes a real HTTP request to the server and port it is given and returns
 *   the status code, the reason phrase and the body.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define STAND_IN_BASE "http://iptv.example:40666/"

JNIEXPORT jstring JNICALL Java_com_raldalia_IPtv_BsnetCommunicator_geturl(JNIEnv *env, jclass cls, jint n)
{
    char url[64];
    snprintf(url, sizeof url, STAND_IN_BASE "%d/", (int)n);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_raldalia_IPtv_BsnetCommunicator_deinit(JNIEnv *env, jobject self)
{
}

/* percent-encodes s into out (size n) */
static void url_encode(const char *s, char *out, size_t n)
{
    size_t o = 0;
    for (; *s && o + 4 < n; s++) {
        unsigned char c = (unsigned char)*s;
        if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-' || c == '_' || c == '.')
            out[o++] = (char)c;
        else
            o += (size_t)snprintf(out + o, n - o, "%%%02X", c);
    }
    out[o] = 0;
}

static jobject response(JNIEnv *env, jobject self, int code, const char *message, const char *body)
{
    jclass cls = (*env)->FindClass(env, "com/raldalia/IPtv/BsnetCommunicator$HttpResponse");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/raldalia/IPtv/BsnetCommunicator;ILjava/lang/String;Ljava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, self, (jint)code, (*env)->NewStringUTF(env, message), (*env)->NewStringUTF(env, body));
}

JNIEXPORT jobject JNICALL Java_com_raldalia_IPtv_BsnetCommunicator_prepareStreamingRequest(JNIEnv *env, jobject self,
        jstring jserver, jint port, jint chnum, jstring jclient, jstring jandroid)
{
    const char *server = (*env)->GetStringUTFChars(env, jserver, NULL);
    const char *client = (*env)->GetStringUTFChars(env, jclient, NULL);
    const char *android = (*env)->GetStringUTFChars(env, jandroid, NULL);
    char enc_client[256], enc_android[256], request[1024], portstr[16];
    url_encode(client, enc_client, sizeof enc_client);
    url_encode(android, enc_android, sizeof enc_android);
    snprintf(request, sizeof request, "GET /stream?ch=%d&clientid=%s&androidid=%s HTTP/1.0\r\nHost: %s:%d\r\n\r\n",
             (int)chnum, enc_client, enc_android, server, (int)port);
    snprintf(portstr, sizeof portstr, "%d", (int)port);

    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(server, portstr, &hints, &ai) == 0) {
        for (struct addrinfo *a = ai; a && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) { close(fd); fd = -1; }
        }
        freeaddrinfo(ai);
    }
    (*env)->ReleaseStringUTFChars(env, jserver, server);
    (*env)->ReleaseStringUTFChars(env, jclient, client);
    (*env)->ReleaseStringUTFChars(env, jandroid, android);
    if (fd < 0) return response(env, self, 0, "Could not connect", "");

    size_t len = strlen(request), sent = 0;
    while (sent < len) {
        ssize_t w = write(fd, request + sent, len - sent);
        if (w <= 0) { close(fd); return response(env, self, 0, "Could not send the request", ""); }
        sent += (size_t)w;
    }
    size_t cap = 4096, got = 0;
    char *buf = malloc(cap);
    ssize_t r;
    while ((r = read(fd, buf + got, cap - got - 1)) > 0) {
        got += (size_t)r;
        if (cap - got < 2) buf = realloc(buf, cap *= 2);
    }
    close(fd);
    buf[got] = 0;

    int code = 0;
    char message[256] = "Bad response";
    char *eol = strstr(buf, "\r\n");
    if (eol && sscanf(buf, "HTTP/%*s %d", &code) == 1) {
        char *msg = strchr(strchr(buf, ' ') + 1, ' ');
        size_t mlen = msg && msg < eol ? (size_t)(eol - msg - 1) : 0;
        if (mlen >= sizeof message) mlen = sizeof message - 1;
        memcpy(message, msg ? msg + 1 : "", mlen);
        message[mlen] = 0;
    }
    char *body = strstr(buf, "\r\n\r\n");
    jobject res = response(env, self, code, message, body ? body + 4 : "");
    free(buf);
    return res;
}
