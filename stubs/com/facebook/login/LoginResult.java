// A stand-in of the Facebook SDK's LoginResult, written for this project (FacebookInterface reads
// the token and profile from AccessToken and Profile, so it holds nothing).
package com.facebook.login;

public class LoginResult
{
}
