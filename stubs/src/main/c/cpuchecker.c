/*
 * Stand-in for the native processor check library (libcpuchecker), which cannot be had.
 * NativeCpuChecker.checkCpu answers true only on the processors the product is made for: ARM
 * processors whose implementer, read from /proc/cpuinfo, is 0x48.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_huawei_boostkit_NativeCpuChecker_checkCpu(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    FILE *cpuinfo = fopen("/proc/cpuinfo", "r");
    if (cpuinfo == NULL) {
        return JNI_FALSE;
    }
    char line[256];
    jboolean supported = JNI_FALSE;
    while (fgets(line, sizeof(line), cpuinfo) != NULL) {
        if (strncmp(line, "CPU implementer", strlen("CPU implementer")) == 0) {
            char *value = strchr(line, ':');
            supported = value != NULL && strstr(value, "0x48") != NULL;
            break;
        }
    }
    fclose(cpuinfo);
    return supported;
}
