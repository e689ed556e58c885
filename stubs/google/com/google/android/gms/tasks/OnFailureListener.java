// Stand-in for Google Play services' OnFailureListener: receives why a Task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
