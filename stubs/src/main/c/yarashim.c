/* Stand-in for the agent's native YARA wrapper library (the c42_yr_* functions YaraLibrary maps),
 * written over Debian's libyara (package libyara-dev). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <yara.h>

/* libyara aborts on any add after a failed one, so the shim keeps the files that compiled
 * cleanly and builds a fresh compiler with them plus each new file. */
typedef struct {
	YR_COMPILER *compiler;
	char **paths, **namespaces;
	int count;
} shim_compiler;

typedef struct {
	int (*callback)(int message, void *message_data, const char *user_data);
	const char *user_data;
	void (*throttle)(void);
} shim_scan;

int c42_yr_initialize(void) { return yr_initialize(); }

int c42_yr_finalize(void) { return yr_finalize(); }

/* libyara 4 keeps no per-thread state to release. */
void c42_yr_finalize_thread(void) {}

shim_compiler *c42_yr_compiler_create(int *result) {
	shim_compiler *sc = calloc(1, sizeof(shim_compiler));
	*result = sc == NULL ? ERROR_INSUFFICIENT_MEMORY : yr_compiler_create(&sc->compiler);
	if (*result != ERROR_SUCCESS) {
		free(sc);
		return NULL;
	}
	return sc;
}

static int add_file(YR_COMPILER *c, const char *path, const char *ns) {
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return 1;
	int errors = yr_compiler_add_file(c, f, ns, path);
	fclose(f);
	return errors;
}

int c42_yr_compiler_add_file(shim_compiler *sc, const char *path, const char *ns) {
	YR_COMPILER *fresh;
	if (yr_compiler_create(&fresh) != ERROR_SUCCESS)
		return 1;
	int errors = 0;
	for (int i = 0; i < sc->count && errors == 0; i++)
		errors = add_file(fresh, sc->paths[i], sc->namespaces[i]);
	if (errors == 0)
		errors = add_file(fresh, path, ns);
	if (errors != 0) {
		yr_compiler_destroy(fresh);
		return errors;
	}
	yr_compiler_destroy(sc->compiler);
	sc->compiler = fresh;
	sc->paths = realloc(sc->paths, (sc->count + 1) * sizeof(char *));
	sc->namespaces = realloc(sc->namespaces, (sc->count + 1) * sizeof(char *));
	sc->paths[sc->count] = strdup(path);
	sc->namespaces[sc->count++] = strdup(ns);
	return 0;
}

YR_RULES *c42_yr_compiler_get_rules(shim_compiler *sc, int *result) {
	YR_RULES *rules = NULL;
	*result = yr_compiler_get_rules(sc->compiler, &rules);
	return rules;
}

void c42_yr_compiler_destroy(shim_compiler *sc) {
	yr_compiler_destroy(sc->compiler);
	for (int i = 0; i < sc->count; i++) {
		free(sc->paths[i]);
		free(sc->namespaces[i]);
	}
	free(sc->paths);
	free(sc->namespaces);
	free(sc);
}

void c42_yr_rules_destroy(YR_RULES *rules) { yr_rules_destroy(rules); }

/* Each message libyara reports (one per rule, then scan finished) first gives the throttle a turn. */
static int on_message(YR_SCAN_CONTEXT *context, int message, void *message_data, void *user_data) {
	shim_scan *scan = user_data;
	scan->throttle();
	return scan->callback(message, message_data, scan->user_data);
}

int c42_yr_rules_scan_file_throttled(YR_RULES *rules, const char *path, int flags,
		int (*callback)(int, void *, const char *), const char *user_data, int timeout, void (*throttle)(void)) {
	shim_scan scan = { callback, user_data, throttle };
	throttle();
	return yr_rules_scan_file(rules, path, flags, on_message, &scan, timeout);
}

/* The name lives in a per-thread buffer until the thread's next call; JNA copies it at once. */
const char *c42_yr_get_fully_qualified_rule_name(YR_RULE *rule) {
	static __thread char name[1024];
	snprintf(name, sizeof(name), "%s.%s", rule->ns->name, rule->identifier);
	return name;
}
