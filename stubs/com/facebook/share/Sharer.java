// A stand-in of the Facebook SDK's Sharer, written for this project.
package com.facebook.share;

public interface Sharer
{
    final class Result
    {
    }
}
