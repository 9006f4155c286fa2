// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

/** Access rights of an object; the stand-in server grants everything, so it carries nothing. */
public class AVACL {
}
