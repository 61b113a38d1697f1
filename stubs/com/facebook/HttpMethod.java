// A stand-in of the Facebook SDK's HttpMethod, written for this project.
package com.facebook;

public enum HttpMethod
{
    GET
}
