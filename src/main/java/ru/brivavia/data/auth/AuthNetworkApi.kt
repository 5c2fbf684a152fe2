package ru.brivavia.data.auth

import ru.brivavia.auth.UsageRules
import ru.brivavia.network.response.agreement.UsageRulesResponse

/**
 * The arguments are positional, so their order must follow the UsageRules constructor.
 */
fun UsageRulesResponse.toModel() = UsageRules(
    agreementTitle,
    agreementText,
    acceptUrl
)
