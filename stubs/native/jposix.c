/*
 * Stand-in for the libjposix JNI library (lib/libjposix-<arch>-<os>.so, lib/libjposix.so), which
 * is not in the first commit: the native methods of net.almevan.posix.File (link, unlink,
 * readlink, chmod, chown) and net.almevan.posix.FileStatus (stat, isSymlink, isHardlink) over the
 * POSIX calls of the same names. Owners and groups travel as names, or as numbers when a uid or
 * gid has no name. Errors are thrown as java.lang.Exception carrying strerror(errno).
 * Hard links: of the names a file has in one directory, the one that sorts first stands for the
 * file and each other name is a hard link to it; readlink answers that first name, relative to
 * the link's directory as a symbolic link's target is, and link resolves a relative target the
 * same way. Names in other directories are not looked for, so such a name counts as a file.
 */
#include <jni.h>
#include <errno.h>
#include <dirent.h>
#include <grp.h>
#include <limits.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static void throw_errno(JNIEnv *env, const char *call, const char *path)
{
	char msg[PATH_MAX + 128];
	snprintf(msg, sizeof(msg), "%s %s: %s", call, path, strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

/* The path field of a posix.File or FileStatus, as UTF-8 to release with ReleaseStringUTFChars;
 * NULL when the field is. */
static const char *file_path(JNIEnv *env, jobject self, jstring *js)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "path", "Ljava/lang/String;");
	*js = (jstring) (*env)->GetObjectField(env, self, fid);
	return *js == NULL ? NULL : (*env)->GetStringUTFChars(env, *js, NULL);
}

static jint int_field(JNIEnv *env, jobject self, const char *name)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I");
	return (*env)->GetIntField(env, self, fid);
}

/* The name that sorts first among the other names of path's file in its directory, into out. */
static int first_name(const char *path, char *out, size_t size)
{
	struct stat st, other;
	char dir[PATH_MAX], entry[PATH_MAX];
	const char *base = strrchr(path, '/');
	struct dirent *e;
	DIR *d;
	int found = 0;
	if (lstat(path, &st) == -1 || S_ISDIR(st.st_mode) || st.st_nlink < 2)
		return 0;
	if (base == NULL) {
		strcpy(dir, ".");
		base = path;
	} else {
		snprintf(dir, sizeof(dir), "%.*s", base == path ? 1 : (int) (base - path), path);
		base++;
	}
	if ((d = opendir(dir)) == NULL)
		return 0;
	while ((e = readdir(d)) != NULL) {
		if (strcmp(e->d_name, base) >= 0 || (found && strcmp(e->d_name, out) >= 0))
			continue;
		snprintf(entry, sizeof(entry), "%s/%s", dir, e->d_name);
		if (lstat(entry, &other) == 0 && other.st_dev == st.st_dev && other.st_ino == st.st_ino) {
			snprintf(out, size, "%s", e->d_name);
			found = 1;
		}
	}
	closedir(d);
	return found;
}

JNIEXPORT void JNICALL Java_net_almevan_posix_File_link(JNIEnv *env, jobject self, jstring target, jboolean symbolic)
{
	jstring js;
	const char *path = file_path(env, self, &js);
	const char *name, *slash;
	char resolved[PATH_MAX];
	int rv;
	name = (*env)->GetStringUTFChars(env, target, NULL);
	slash = strrchr(name, '/');
	/* The new entry is the argument; it points at (or shares the inode of) this file's path. */
	if (!symbolic && path[0] != '/' && slash != NULL) {
		snprintf(resolved, sizeof(resolved), "%.*s%s", (int) (slash - name + 1), name, path);
		rv = link(resolved, name);
	} else {
		rv = symbolic ? symlink(path, name) : link(path, name);
	}
	if (rv == -1)
		throw_errno(env, symbolic ? "symlink" : "link", name);
	(*env)->ReleaseStringUTFChars(env, target, name);
	(*env)->ReleaseStringUTFChars(env, js, path);
}

JNIEXPORT void JNICALL Java_net_almevan_posix_File_unlink(JNIEnv *env, jobject self)
{
	jstring js;
	const char *path = file_path(env, self, &js);
	if (unlink(path) == -1)
		throw_errno(env, "unlink", path);
	(*env)->ReleaseStringUTFChars(env, js, path);
}

JNIEXPORT jstring JNICALL Java_net_almevan_posix_File_readlink(JNIEnv *env, jobject self)
{
	jstring js, result = NULL;
	char buf[PATH_MAX];
	ssize_t n;
	int err;
	const char *path = file_path(env, self, &js);
	n = readlink(path, buf, sizeof(buf) - 1);
	err = errno;
	if (n == -1 && err == EINVAL && first_name(path, buf, sizeof(buf))) {
		result = (*env)->NewStringUTF(env, buf);
	} else if (n == -1) {
		/* readlink's own error, not one left by first_name's calls */
		errno = err;
		throw_errno(env, "readlink", path);
	} else {
		buf[n] = '\0';
		result = (*env)->NewStringUTF(env, buf);
	}
	(*env)->ReleaseStringUTFChars(env, js, path);
	return result;
}

JNIEXPORT void JNICALL Java_net_almevan_posix_File_chmod(JNIEnv *env, jobject self, jint mode)
{
	jstring js;
	const char *path = file_path(env, self, &js);
	/* chmod keeps only the permission bits of a full st_mode. */
	if (chmod(path, (mode_t) mode) == -1)
		throw_errno(env, "chmod", path);
	(*env)->ReleaseStringUTFChars(env, js, path);
}

/* A user or group given as a number; -1 when the string is not one. */
static int to_number(const char *s, unsigned long *n)
{
	char *end;
	if (*s == '\0')
		return -1;
	*n = strtoul(s, &end, 10);
	return *end == '\0' ? 0 : -1;
}

JNIEXPORT void JNICALL Java_net_almevan_posix_File_chown(JNIEnv *env, jobject self, jstring uid, jstring gid)
{
	jstring js;
	const char *path = file_path(env, self, &js);
	const char *user, *group;
	struct passwd *pw;
	struct group *gr;
	unsigned long u = 0, g = 0;
	user = (*env)->GetStringUTFChars(env, uid, NULL);
	group = (*env)->GetStringUTFChars(env, gid, NULL);
	/* A name first, as chown(1) does, then a number. */
	pw = getpwnam(user);
	gr = getgrnam(group);
	if (pw == NULL && to_number(user, &u) == -1) {
		errno = EINVAL;
		throw_errno(env, "chown: unknown user", user);
	} else if (gr == NULL && to_number(group, &g) == -1) {
		errno = EINVAL;
		throw_errno(env, "chown: unknown group", group);
	} else if (chown(path, pw != NULL ? pw->pw_uid : (uid_t) u, gr != NULL ? gr->gr_gid : (gid_t) g) == -1) {
		throw_errno(env, "chown", path);
	}
	(*env)->ReleaseStringUTFChars(env, uid, user);
	(*env)->ReleaseStringUTFChars(env, gid, group);
	(*env)->ReleaseStringUTFChars(env, js, path);
}

/* lstat, so a symbolic link reports itself; the flags below read the fields it fills. */
JNIEXPORT jint JNICALL Java_net_almevan_posix_FileStatus_stat(JNIEnv *env, jobject self, jstring jpath)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct stat st;
	struct passwd *pw;
	struct group *gr;
	char num[32];
	int rv = lstat(path, &st);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (rv == -1)
		return -1;
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "mode", "I"), (jint) st.st_mode);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "ino", "I"), (jint) st.st_ino);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "dev", "I"), (jint) st.st_dev);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "nlink", "I"), (jint) st.st_nlink);
	pw = getpwuid(st.st_uid);
	if (pw == NULL)
		snprintf(num, sizeof(num), "%lu", (unsigned long) st.st_uid);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "uid", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, pw != NULL ? pw->pw_name : num));
	gr = getgrgid(st.st_gid);
	if (gr == NULL)
		snprintf(num, sizeof(num), "%lu", (unsigned long) st.st_gid);
	(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "gid", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, gr != NULL ? gr->gr_name : num));
	return 0;
}

JNIEXPORT jboolean JNICALL Java_net_almevan_posix_FileStatus_isSymlink(JNIEnv *env, jobject self)
{
	return S_ISLNK((mode_t) int_field(env, self, "mode")) ? JNI_TRUE : JNI_FALSE;
}

/* A name after the first of its file in its directory; false without the path field. */
JNIEXPORT jboolean JNICALL Java_net_almevan_posix_FileStatus_isHardlink(JNIEnv *env, jobject self)
{
	char first[PATH_MAX];
	jstring js;
	const char *path;
	jboolean rv;
	/* stat's fields settle most files without another lstat or a folder read */
	if (S_ISDIR((mode_t) int_field(env, self, "mode")) || int_field(env, self, "nlink") < 2)
		return JNI_FALSE;
	path = file_path(env, self, &js);
	rv = path != NULL && first_name(path, first, sizeof(first)) ? JNI_TRUE : JNI_FALSE;
	if (path != NULL)
		(*env)->ReleaseStringUTFChars(env, js, path);
	return rv;
}
