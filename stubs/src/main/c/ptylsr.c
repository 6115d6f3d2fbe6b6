/*
 * Stand-in for the line status register of the router's serial port (UART) when the line is a
 * socat pseudo-terminal. A pty has no TIOCSERGETLSR; the serial library asks for it once the
 * router has asked for output-empty events, and without an answer it reports no received data.
 * Preloaded into the router (LD_PRELOAD), this answers TIOCSERGETLSR on a pty with an empty
 * register; every other call goes to the C library unchanged.
 *
 * Build: gcc -shared -fPIC -o /tmp/ptylsr.so stubs/src/main/c/ptylsr.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list ap;
    void *arg;
    int result;

    va_start(ap, request);
    arg = va_arg(ap, void *);
    va_end(ap);
    if (!real_ioctl) {
        real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    }
    result = real_ioctl(fd, request, arg);
    if (result < 0 && errno == ENOTTY && request == TIOCSERGETLSR && arg) {
        *(unsigned int *) arg = 0;
        errno = 0;
        return 0;
    }
    return result;
}
