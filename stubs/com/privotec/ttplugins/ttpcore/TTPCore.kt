// Stand-in for the host framework that loads the plug-ins (served nowhere): the service map, the
// app life-cycle manager and the session states, doing their plain work.
package com.privotec.ttplugins.ttpcore

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

class TTPServiceManager {
    class ServiceMap {
        private val services = HashMap<Class<*>, Any>()

        fun setService(type: Class<*>, service: Any) {
            services[type] = service
        }

        fun getService(type: Class<*>): Any? = services[type]
    }
}

class TTPSessionMgr {
    enum class SessionState { APP_START, RESUME }
}

/**
 * The host calls onStart, onResume and onPaused; each registered listener is told in turn.
 */
class TTPAppLifeCycleMgr {
    private val listeners = mutableListOf<AppLifeCycleOptionalListener>()

    fun register(listener: AppLifeCycleOptionalListener) {
        listeners.add(listener)
    }

    fun onStart() = listeners.forEach { it.onStart() }

    fun onResume(sessionState: TTPSessionMgr.SessionState) = listeners.forEach { it.onResume(sessionState) }

    fun onPaused() = listeners.forEach { it.onPaused() }
}
