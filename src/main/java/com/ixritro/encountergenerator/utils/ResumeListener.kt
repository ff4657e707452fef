package com.ixritro.encountergenerator.utils

/**
 * Simple listener to have the parent refresh when returning from an activity w/ a result
 */
interface ResumeListener{

    /**
     * Implementers refresh their own data when this is called.
     */
    fun onListenerResume()

}
