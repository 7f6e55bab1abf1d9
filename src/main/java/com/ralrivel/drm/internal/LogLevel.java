package com.ralrivel.drm.internal;

/**
 * Logger levels, most severe first.
 */
enum LogLevel {
	ERROR, WARN, INFO, DEBUG
}
