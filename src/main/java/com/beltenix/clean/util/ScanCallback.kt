package com.beltenix.clean.util

import com.beltenix.clean.bean.BaseInfo

/** Reports each item a scan finds: size is the item's size, total the running total of the scan. */
interface ScanCallback {
    fun onProgress(size: Long, total: Long, info: BaseInfo)
}
