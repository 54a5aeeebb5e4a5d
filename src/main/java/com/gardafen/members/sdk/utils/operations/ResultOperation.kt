/*
 * Wraps an operation so that each run produces an OperationResult instead of a bare status.
 * Subclasses implement resultWork or resultWorkAsync, and the final work and workAsync overrides
 * call them, store the result and return its status. Only the first result is kept, and registered
 * listeners are told about it once.
 */
package com.gardafen.members.sdk.utils.operations

abstract class ResultOperation<T> : Operation() {
    
    private var _result: OperationResult<T>? = null
    val result get() = _result
    
    /**
     * @return a not null [OperationResult]
     */
    protected open fun resultWork(): OperationResult<T> = throw UnsupportedOperationException("method not defined")
    
    /**
     * Calling this without overriding resultWork throws UnsupportedOperationException from the
     * default body, before any result is stored.
     */
    final override fun work(): OperationStatus {
        val result = resultWork()
        setResult(result)
        return result.status
    }
    
    final override suspend fun workAsync(): OperationStatus  {
        val result = resultWorkAsync()
        setResult(result)
        return  result.status
    }
    
    /**
     * Listeners are only called from setResult, so a listener added after the result is stored
     * never receives it.
     */
    private val _resultListeners = ArrayList<ResultListener<T>>()

    fun addResultListener(listener: ResultListener<T>) {
        _resultListeners.add(listener)
    }
    
    
    private fun notifyResultListeners(result: OperationResult<T>) {
        _resultListeners.forEach {
            it.onResult(result)
        }
    }
    
    
    private fun setResult(result: OperationResult<T>?) {
        // prevent changing result
        if (result != null && _result == null) {
            _result = result
            notifyResultListeners(result)
        }
        
    }
    
    protected open suspend fun resultWorkAsync(): OperationResult<T> = throw UnsupportedOperationException("method not defined")
    
    interface ResultListener<T> {
        fun onResult(result: OperationResult<T>)
    }

    data class OperationResult<T>(val status: OperationStatus, val data: T?)
}
