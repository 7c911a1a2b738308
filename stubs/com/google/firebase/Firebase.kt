// Stand-in for the Firebase SDK's entry point: Firebase Cloud Messaging needs Google Play services
// and Google's servers, and its published packages don't resolve here. See messaging/.
package com.google.firebase

object Firebase
