/*
 * The kinds of permission that a PermissionConsumer is told about.
 */
package com.gardafen.permission

enum class PermissionType {
    VIDEO,
    LOCATION,
}
