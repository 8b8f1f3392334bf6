/*
 * libiconv.so stand-in: not GNU libiconv. LibRawLoader loads a libiconv next to LibRaw and the
 * converter, but Debian has no separate libiconv (glibc holds iconv), so this tiny library gives
 * libiconv's entry points under its soname libiconv.so.2 and hands every call on to glibc's iconv.
 */
#include <iconv.h>

iconv_t libiconv_open(const char *tocode, const char *fromcode)
{
    return iconv_open(tocode, fromcode);
}

size_t libiconv(iconv_t cd, char **inbuf, size_t *inbytesleft, char **outbuf, size_t *outbytesleft)
{
    return iconv(cd, inbuf, inbytesleft, outbuf, outbytesleft);
}

int libiconv_close(iconv_t cd)
{
    return iconv_close(cd);
}
