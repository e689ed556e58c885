/*
 * Request and response shapes for a paged notifications call; the response extends BasicResponse
 * and lists notifications with id, title, body and creation time.
 */
package com.garvovik.letsgo.car.driver.network.dto.notifications

import com.garvovik.letsgo.car.driver.network.BasicResponse

object NotificationsDto {
    class RequestDto(val pageNo: Int?, val pageSize: Int?)
    class ResponseDto(val notifications: List<NotificationDto>) : BasicResponse()

    class NotificationDto(
        val id: Long,
        val title: String,
        val body: String,
        val createdOn: Long
    )
}
