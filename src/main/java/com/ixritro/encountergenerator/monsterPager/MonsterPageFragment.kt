/*
 * Common Fragment base extended by the monster page fragments.
 */
package com.ixritro.encountergenerator.monsterPager

import android.support.v4.app.Fragment

abstract class MonsterPageFragment : Fragment()
