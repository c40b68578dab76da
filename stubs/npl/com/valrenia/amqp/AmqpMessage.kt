// Stands in for the maker's AMQP package: a message waiting in the outbox.
package com.valrenia.amqp

import com.valrenia.npl.lang.NotificationId

data class AmqpMessage(val id: NotificationId, val payload: String)
