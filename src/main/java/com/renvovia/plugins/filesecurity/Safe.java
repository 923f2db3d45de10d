package com.renvovia.plugins.filesecurity;

/**
 * The file-security helper the video viewer keeps a field of; nothing calls a member of it.
 */
public class Safe {
}
