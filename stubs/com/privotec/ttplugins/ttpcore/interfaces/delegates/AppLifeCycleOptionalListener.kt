// Stand-in for the host framework's life-cycle listener (served nowhere): each method is optional.
package com.privotec.ttplugins.ttpcore.interfaces.delegates

import com.privotec.ttplugins.ttpcore.TTPSessionMgr

interface AppLifeCycleOptionalListener {
    fun onStart() {}
    fun onResume(sessionState: TTPSessionMgr.SessionState) {}
    fun onPaused() {}
}
