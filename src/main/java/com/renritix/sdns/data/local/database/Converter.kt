package com.renritix.sdns.data.local.database

/**
 * Type converters named by DatabaseManager; server_info stores only plain columns, so none are
 * needed.
 */
class Converter
