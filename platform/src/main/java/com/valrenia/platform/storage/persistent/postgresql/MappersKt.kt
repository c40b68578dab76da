package com.valrenia.platform.storage.persistent.postgresql
