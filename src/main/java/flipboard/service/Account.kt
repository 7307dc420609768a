package flipboard.service

/** Minimal account (helper G; helper F owns the full one): a service the user signed in to, with the name and avatar shown. */
class Account(val service: String, val name: String?, val icon: String?)
