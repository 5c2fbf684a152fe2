// Stand-in for the company's server: sign-in flows (client token, SMS login and registration on the core host,
// company choice, usage rules, e-mail login through /api/v2/network and the home code, password restore, logout).
package stub.server

fun phone(s: String?) = "+" + (s ?: "").filter { it.isDigit() }

/** The rules as the app shows them: a plain text view, one paragraph a line. */
fun Company.rulesPlain() = rulesText.replace("</p>", "\n").replace(Regex("<[^>]+>"), "").trim()

fun Router.auth() {
    fun Call.tokenJson(co: Company?, userId: Long?) = ok("token" to linkedMapOf("access_token" to db.token(co, userId),
        "token_type" to "OAuth", "expires_in" to 31536000, "user_id" to userId, "base_url" to co?.base, "api_url" to co?.api))

    fun Call.step(step: String, url: String = "", vararg more: Pair<String, Any?>) =
        ok("next_step" to step, "url" to url, "get_new_app_token" to false, "get_new_app_token_url" to null, *more)

    /** Sends a code by "SMS" (printed) and answers with the step that asks for it. */
    fun Call.smsStep(ph: String, co: Company?, userId: Long?): Map<String, Any?> {
        val s = Sms(Db.secret(8), ph, Db.digits(4), co, userId)
        db.sms[s.id] = s
        db.lastCodes[ph] = s.code
        db.say("[SMS] $ph: код для входа ${s.code}" + (co?.let { " (${it.title})" } ?: ""))
        return step("get_token", "$origin/net_home/api/v2/sms/login_by_sms_code", "confirm_id" to s.id)
    }

    fun Call.company(): Company = p("company")?.let { db.company(it) } ?: db.company(host) ?: throw Fail("network_not_found", "Сеть не найдена")
    fun Call.sms(): Sms = db.sms[str("sms_confirmation_id")]?.also { s ->
        if (s.code != p("sms_confirmation_code")?.filter { it.isDigit() }) {
            if (++s.tries >= 3) db.sms.remove(s.id)
            throw Fail("invalid_code", "Неправильный код")
        }
        db.sms.remove(s.id)
    } ?: throw Fail("code_expired", "Код устарел, запросите новый")

    /** Where a phone's sign-in goes next inside one company. */
    fun Call.phoneStep(co: Company, ph: String, policy: Boolean): Map<String, Any?> {
        val u = co.byPhone(ph)
        val q = "?company=${co.host}"
        val accepted = policy || co.host in db.pending[ph].orEmpty()
        return when {
            u == null && !co.openRegistration || u != null && !u.active -> step("show_registration_message")
            u == null -> if (accepted) step("signup_user", "$origin/net_home/api/v2/sms/signup$q")
                         else step("accept_policy", "$origin/net_home/api/v2/sms/usage_rules$q&next=signup")
            !u.registered -> step("signup_ext_user", "$origin/net_home/api/v2/sms/signup_existing$q")
            else -> smsStep(ph, co, u.id)
        }
    }

    on("POST v2/oauth/token") {
        when (p("grant_type")) {
            "client_credentials" -> if (p("client_secret") == "android") tokenJson(null, null) else throw Fail("invalid_client", "Неизвестное приложение")
            "home_authorization_code" -> db.homeCodes.remove(str("code"))?.takeIf { it.second.toString() == p("uid") }
                ?.let { (co, id) -> tokenJson(co, id) } ?: throw Fail("invalid_grant", "Код входа недействителен")
            else -> throw Fail("unsupported_grant_type", "Неизвестный способ входа")
        }
    }
    on("POST v2/sms/start_login_by_sms") {
        if (session == null) throw Fail("invalid_token", "Требуется токен приложения", 401)
        val ph = phone(str("phone_number"))
        val here = db.company(host)
        val chosen = p("company_host")?.takeIf { it.isNotBlank() }?.let { db.company(it) ?: throw Fail("network_not_found", "Сеть не найдена") }
        if (chosen != null && chosen != here) return@on ok("next_step" to "start_login_user", "url" to "${chosen.base}api/v2/sms/start_login_by_sms",
            "get_new_app_token" to true, "get_new_app_token_url" to "${chosen.base}api/v2/oauth/token")
        val co = chosen ?: here
        if (co != null) return@on phoneStep(co, ph, false)
        val mine = db.companies.filter { it.byPhone(ph) != null }
        when {
            mine.size == 1 -> phoneStep(mine[0], ph, false)
            mine.isNotEmpty() || db.companies.any { it.openRegistration } -> step("chose_company")
            else -> step("create_company")
        }
    }
    on("POST v2/sms/chose_company") {
        val ph = phone(str("phone_number"))
        val list = db.companies.filter { it.byPhone(ph) != null }.ifEmpty { db.companies.filter { it.openRegistration } }
        step("chose_company", "", "companies" to list.map { mapOf("title" to it.title, "url" to it.host) })
    }
    on("POST v2/sms/usage_rules") {
        val co = company()
        ok("usage_rules_title" to co.rulesTitle, "usage_rules_text" to co.rulesPlain(),
            "url" to "$origin/net_home/api/v2/sms/accept_usage_rules?company=${co.host}&next=${p("next") ?: "signup"}")
    }
    on("POST v2/sms/accept_usage_rules") {
        val co = company()
        val ph = phone(str("phone_number"))
        db.pending.getOrPut(ph) { linkedSetOf() } += co.host
        if (p("next") == "ext") step("signup_ext_user", "$origin/net_home/api/v2/sms/signup_existing?company=${co.host}")
        else phoneStep(co, ph, true)
    }
    on("POST v2/sms/signup_existing") {
        val co = company()
        val ph = phone(str("phone_number"))
        val u = co.byPhone(ph) ?: throw Fail("user_not_found", "Пользователь с номером $ph не найден")
        if (p("policy_accepted") != "true" && co.host !in db.pending[ph].orEmpty())
            return@on step("accept_policy", "$origin/net_home/api/v2/sms/usage_rules?company=${co.host}&next=ext")
        u.registered = true
        u.rulesAccepted = co.rulesVersion
        smsStep(ph, co, u.id)
    }
    on("POST v2/sms/signup") {
        val co = company()
        val ph = phone(str("phone_number"))
        if (co.byPhone(ph) != null) return@on phoneStep(co, ph, true)
        if (!co.openRegistration) throw Fail("registration_closed", "Регистрация в сети ${co.title} закрыта")
        val u = User(id = db.id(), phone = ph, firstName = str("first_name").trim(), lastName = str("last_name").trim(),
            position = p("position").orEmpty(), subdivision = p("subdivision").orEmpty(), createdAt = Db.now(), rulesAccepted = co.rulesVersion)
        if (u.firstName.isEmpty() || u.lastName.isEmpty()) throw Fail("bad_request", "Укажите имя и фамилию")
        co.users += u
        db.say("[REG] ${co.title}: новый пользователь ${u.fullName} (${u.id}), $ph")
        smsStep(ph, co, u.id)
    }
    on("POST v2/sms/login_by_sms_code") {
        val s = sms()
        if (s.userId == null) throw Fail("invalid_code", "Неправильный код")
        tokenJson(s.co, s.userId)
    }
    on("POST v2/sms/start_confirm_phone_number") {
        val ph = phone(str("phone_number"))
        if (db.sms.values.count { it.phone == ph } >= 5) throw Fail("code_enter_blocked", "Слишком много запросов кода")
        val s = Sms(Db.secret(8), ph, Db.digits(4), null, null)
        db.sms[s.id] = s
        db.lastCodes[ph] = s.code
        db.say("[SMS] $ph: код подтверждения ${s.code}")
        ok("sms_confirmation_id" to s.id)
    }
    on("POST v2/sms/complete_confirm_phone_number") { db.pending.getOrPut(sms().phone) { linkedSetOf() } += "confirmed"; ok() }
    on("GET v2/sms/logout") { token?.let { db.tokens.remove(it) }; ok() }

    on("GET v2/network") {
        val login = p("login")
        val co = db.company(host) ?: db.companies.firstOrNull { c -> c.users.any { it.login.equals(login, true) } }
            ?: throw Fail("network_not_found", "Сеть по адресу $host не найдена")
        ok("network" to linkedMapOf("base_url" to co.base, "api_url" to co.api, "title" to co.title, "google_analytics_ids" to emptyList<String>(),
            "build" to "stub", "home_title" to co.title, "home_host_uid" to co.id.toString(), "home_url" to "https://${co.host}/net_home"))
    }
    on("POST v2/oauth/homecode") {
        val login = str("login").trim()
        val co = db.company(host) ?: throw Fail("network_not_found", "Сеть не найдена")
        val u = co.users.firstOrNull { it.login.equals(login, true) && it.password == p("password") && it.active }
            ?: throw Fail("invalid_grant", "Неверный логин или пароль")
        val code = Db.secret(8)
        db.homeCodes[code] = co to u.id
        ok("code" to code, "uid" to u.id.toString())
    }
    on("GET v2/registration/restore_password") {
        val email = str("email").trim()
        val co = db.company(host) ?: db.companies.firstOrNull { c -> c.users.any { it.login.equals(email, true) } }
        val u = co?.users?.firstOrNull { it.login.equals(email, true) } ?: throw Fail("user_not_found", "Пользователь с адресом $email не найден")
        u.password = Db.digits(6)
        val mail = "Новый пароль для входа в сеть ${co.title}: ${u.password}"
        db.mails[email.lowercase()] = mail
        db.say("[MAIL] $email: $mail")
        ok()
    }
    on("GET v3/users/get_usage_rules") { ok("usage_rules_title" to co.rulesTitle, "usage_rules_text" to co.rulesPlain(), "url" to "${co.base}api/v3/users/accept_usage_rules") }
    on("POST v3/users/accept_usage_rules") { me.rulesAccepted = co.rulesVersion; ok() }
}
