/*
 * Server status reply; success is held as text, not boolean.
 */
package com.calsario;

public class StatusResponse {
    public String success;
    public String msg;
}
