// Stand-in for Firebase's entry point (Firebase is not served): each service in stubs/ hangs off
// it as an extension property.
package com.google.firebase

object Firebase
