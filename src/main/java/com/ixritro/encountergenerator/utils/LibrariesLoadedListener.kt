/*
 * Callback that receives the monster list once the libraries have loaded.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Monster

interface LibrariesLoadedListener {
    fun onLibrariesLoaded(monsterList: ArrayList<Monster>)
}
