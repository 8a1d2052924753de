package com.ixsaza.model;

/** An entry of a user's "message" list in the server's JSON; no field of it is read. */
public class OfflineMsg {
}
