package com.renritix.sdns.data.entity

/**
 * Listed among DatabaseManager's entities; the database keeps no table for it.
 */
class ProxyCred
