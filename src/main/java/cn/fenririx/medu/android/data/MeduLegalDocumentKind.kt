/*
 * Maps each in-app legal or help document to a localized title and a full plain-text body, with
 * one enum constant per document. Callers pick a constant and then ask it for its title or body
 * with an AppLanguage. Both methods switch exhaustively over the constant, so the two tables must
 * stay in step. Titles are chosen through AppLanguage.text, which is given a Chinese and an
 * English string. Bodies are chosen by comparing the language against SimplifiedChinese directly.
 * No state is kept: each call returns one of the string literals written here.
 */
package cn.fenririx.medu.android.data

/**
 * Each constant carries a rawValue key in lower camel case, separate from the Kotlin constant
 * name, so renaming a constant leaves its key unchanged. For example, ThirdPartySharing carries
 * "thirdPartySharing". No two constants share a key, which any lookup by key relies on to find a
 * single document.
 */
enum class MeduLegalDocumentKind(val rawValue: String) {
    TermsOfService("termsOfService"),
    PrivacyPolicy("privacyPolicy"),
    ThirdPartySharing("thirdPartySharing"),
    /**
     * The semicolon closes the entry list, and Kotlin requires it because the enum declares
     * functions after its entries.
     */
    TokenUsageGuide("tokenUsageGuide");

    /**
     * Returns the short heading for a document by handing both the Chinese and the English wording
     * to AppLanguage.text, which decides which one is shown. The when has no else branch, so
     * adding a constant to the enum stops compilation until a title is written for it here.
     */
    fun title(language: AppLanguage): String = when (this) {
        // Every branch passes the Chinese wording first and the English second. Swapping the pair
        // in one branch would show the wrong language for that document alone, with no compile
        // error to flag it.
        TermsOfService -> language.text("服务使用协议", "Terms of Service")
        PrivacyPolicy -> language.text("隐私保护政策", "Privacy Policy")
        // Both wordings of this title are quoted verbatim inside the privacy policy body, which
        // points readers to this list by name. Renaming it here means editing that reference in
        // both languages too.
        ThirdPartySharing -> language.text("第三方信息共享清单", "Third-Party Sharing List")
        TokenUsageGuide -> language.text("Token 使用说明", "Token Usage Guide")
    }

    /**
     * Returns the full document text. Unlike title, it tests the language itself: only
     * AppLanguage.SimplifiedChinese yields the Chinese text, and every other value falls to the
     * English branch. Each body is a raw string literal with no trimIndent call, so it is returned
     * exactly as written. That includes a leading and a trailing line break, because the triple
     * quotes stand on their own lines. The content starts at column zero, so no source indentation
     * leaks into the text.
     */
    fun body(language: AppLanguage): String = when (this) {
        // In a raw string, a dollar sign followed by a name or brace is a template, so new text
        // containing one must be written as ${'$'} to stay literal. Backslashes are not escapes
        // here and stay as typed. Both language variants of every body follow the same numbered
        // layout: the Chinese uses 一、 style section headings with 1. items, and the English uses
        // 1. headings with 1) items. An edit to one variant has to be mirrored in the other to
        // keep them equivalent.
        TermsOfService -> if (language == AppLanguage.SimplifiedChinese) {
            """
服务使用协议

生效日期：2026年3月15日

欢迎使用 Medu。在使用本应用前，请仔细阅读本协议。开始使用本应用，即表示你已阅读、理解并同意受本协议约束。

一、服务说明

1. 本应用是一款 AI 学习辅导产品，围绕学习项目提供对话教学、真实测验、知识卡片、认知地图、图片评估、语音评估等功能。
2. 本应用中的 AI 输出仅用于学习辅助与信息组织，不构成任何考试、医疗、法律、投资或其他专业保证。
3. AI 生成内容可能存在不准确、不完整或不适用于你的具体场景的情况，你应结合自身判断进行核验。

二、账号与使用

1. 本应用支持访客模式与账号模式。访客模式下会创建本机安装会话；账号模式下可使用邮箱登录并共享余额等服务。
2. 你应妥善保管账号、验证码、登录凭证及设备访问权限。
3. 你不得以任何方式干扰、攻击、逆向、滥用本应用或相关服务。

三、Token 与付费说明

1. 本应用使用 Token 作为 AI 服务使用额度。不同功能、模型和内容长度会带来不同消耗。
2. Token 属于虚拟服务额度，不具备现金价值，不可转让、不可兑现。
3. 已消耗的 Token 原则上不予退回，除非法律法规或平台政策另有要求。

四、用户内容

1. 你对你输入的文本、上传的图片、录制的语音以及由此触发的操作负责。
2. 你承诺不上传违法、侵权、骚扰、侮辱、色情、暴力或其他违规内容。
3. 请不要主动上传身份证号、银行卡号、密码、人脸模板等高敏感个人信息。

五、服务可用性与变更

1. 我们可能根据产品运营、合规要求或第三方服务变化，对功能、模型、计费策略和入口进行调整。
2. 对于因网络、设备、系统、第三方服务不可用等原因导致的功能中断，我们会尽合理努力恢复，但不对超出法定范围之外的损失承担责任。

六、协议更新

1. 我们可能不时更新本协议。
2. 更新后的版本将在应用内、支持页面或其他合理渠道公布。
3. 你在协议更新后继续使用本应用，即视为接受更新后的内容。

七、联系我们

技术支持： https://vendor-site.example/support/mstu
删除账号： https://vendor-site.example/delete-account/
服务备案号： 京ICP备0000000000号-0A
"""
        } else {
            """
Terms of Service

Effective Date: March 15, 2026

Welcome to Medu. Please read these Terms carefully before using the App. By using the App, you agree to be bound by them.

1. Service Description

1) The App is an AI-assisted learning product that offers teacher chat, real quizzes, study cards, cognitive maps, image assessment, and voice assessment around learning projects.
2) AI output is provided for learning assistance and information organization only. It is not a professional guarantee for exams, medical, legal, financial, or other high-stakes decisions.
3) AI-generated content may be inaccurate, incomplete, or unsuitable for your exact situation, and you should verify it independently.

2. Accounts and Access

1) The App supports guest mode and account mode. Guest mode creates a local installation session; account mode supports email login and shared balance-related services.
2) You are responsible for keeping your account, verification codes, credentials, and device access secure.
3) You may not attack, reverse engineer, abuse, or disrupt the App or related services.

3. Tokens and Paid Usage

1) The App uses Tokens as usage credits for AI services. Consumption varies by feature, model, and input size.
2) Tokens are virtual service credits with no cash value and are non-transferable.
3) Consumed Tokens are generally non-refundable unless required by law or platform policy.

4. User Content

1) You are responsible for the text, images, and audio you submit and the actions triggered by them.
2) You must not upload illegal, infringing, abusive, explicit, violent, or otherwise prohibited content.
3) Do not proactively upload highly sensitive personal information such as ID numbers, bank-card numbers, passwords, or biometric templates.

5. Availability and Changes

1) We may adjust features, models, pricing logic, and entry points based on product, compliance, or third-party service changes.
2) We will use reasonable efforts to maintain availability, but we are not liable beyond what is required by applicable law for interruptions caused by networks, devices, operating systems, or third-party services.

6. Updates

1) We may update these Terms from time to time.
2) Updated versions may be published in the App, support pages, or other reasonable channels.
3) Continued use after updates means you accept the updated Terms.

7. Contact

Support: https://vendor-site.example/support/mstu
Delete account: https://vendor-site.example/delete-account/
Filing number: 京ICP备0000000000号-0A
"""
        }

        // The privacy body lists the categories of data handled, how they are used and stored, and
        // where they leave the device. Its fourth section defers the concrete per-service detail
        // to the ThirdPartySharing body instead of repeating it, so provider specifics belong in
        // that body rather than here.
        PrivacyPolicy -> if (language == AppLanguage.SimplifiedChinese) {
            """
隐私保护政策

更新日期：2026年3月15日

我们重视你的隐私。本政策说明 Medu 如何收集、使用、存储和共享信息。

一、我们可能收集的信息

1. 账号信息：如你注册或登录账号，我们会处理邮箱、密码、验证码及可选昵称。
2. 学习数据：包括学习项目、对话记录、知识卡片、认知地图、资料记忆、测验与评估结果。
3. 你主动提交的内容：包括文本、图片、语音，以及你在相关功能中触发的生成请求。
4. 设备与运行信息：如安装标识、必要的会话标识、余额信息与基础错误日志。

二、我们如何使用这些信息

1. 提供 AI 学习功能与账号服务。
2. 记录 Token 消耗、同步余额与维持会话状态。
3. 保障服务安全、排查故障、改进体验与满足合规要求。

三、信息存储与保护

1. 本地学习内容优先保存在你的设备中；部分账号、余额或远程能力相关信息会在服务器侧处理。
2. 我们会尽合理努力采取访问控制、最小化处理与传输保护措施。
3. 任何互联网传输都无法保证绝对安全，请避免提交不必要的敏感信息。

四、第三方 AI 与外部服务

1. 当你使用图片评估、语音评估、发音或文本生成等远程 AI 功能时，必要数据会发送给对应第三方服务提供方处理。
2. 第三方服务的数据处理受其自身条款和隐私政策约束。
3. 具体共享范围请查看《第三方信息共享清单》。

五、你的权利

1. 你可以停止使用本应用，或在支持页面申请删除账号。
2. 若你对个人信息处理有疑问，可以通过技术支持联系我们。

六、未成年人

1. 若你是未成年人，请在监护人同意和指导下使用本应用。
2. 若我们发现存在不当收集未成年人信息的情形，会在合理核实后处理。

七、政策更新与联系

1. 本政策可能更新，更新后版本会在应用内或相关页面公布。
2. 技术支持： https://vendor-site.example/support/mstu
3. 删除账号： https://vendor-site.example/delete-account/
"""
        } else {
            """
Privacy Policy

Updated: March 15, 2026

We value your privacy. This policy explains how Medu collects, uses, stores, and shares information.

1. Information We May Collect

1) Account information such as email, password, verification code, and optional nickname when you register or log in.
2) Learning data including projects, chat history, study cards, cognitive maps, source memory, quizzes, and assessment results.
3) Content you actively submit, including text, images, audio, and AI generation requests.
4) Device and runtime information such as installation identifiers, session identifiers, balance information, and basic error logs.

2. How We Use Information

1) To provide AI learning features and account services.
2) To record Token consumption, sync balance, and maintain session state.
3) To keep the service secure, troubleshoot issues, improve experience, and meet compliance needs.

3. Storage and Protection

1) Learning content is primarily stored on your device, while some account, balance, and remote-service-related data may be processed on servers.
2) We use reasonable access control and transmission-protection measures.
3) No internet transmission is absolutely secure, so please avoid submitting unnecessary sensitive data.

4. Third-Party AI and External Services

1) When you use remote AI features such as image assessment, speech assessment, TTS, or text generation, the necessary data may be sent to the relevant third-party provider.
2) Third-party data processing is governed by the provider's own terms and privacy policy.
3) See the Third-Party Sharing List for the concrete categories.

5. Your Rights

1) You may stop using the App or request account deletion through the support flow.
2) If you have concerns about personal-information handling, contact technical support.

6. Minors

1) If you are a minor, use the App with guardian consent and guidance.
2) If we discover improper collection involving minors, we will handle it after reasonable verification.

7. Updates and Contact

1) This policy may be updated from time to time.
2) Support: https://vendor-site.example/support/mstu
3) Delete account: https://vendor-site.example/delete-account/
"""
        }

        // The sharing list gives each outside service the same three items: use cases, data that
        // may be shared and purpose. A general notes section follows, stating that data is sent
        // only when the matching feature is triggered. A new service entry needs all three items
        // and a new section number in both languages.
        ThirdPartySharing -> if (language == AppLanguage.SimplifiedChinese) {
            """
第三方信息共享清单

更新日期：2026年3月15日

为实现相关功能，Medu 可能在最小必要范围内向以下第三方提供信息：

一、DeepSeek

1. 使用场景：文本类 AI 能力，例如老师回复、学习卡片、认知地图、AI 节点扩展等。
2. 可能共享的信息：你提交的文本内容、与生成相关的上下文、必要的模型请求参数。
3. 共享目的：完成文本理解与生成。

二、通义千问 Qwen / 阿里云 DashScope

1. 使用场景：图片评估、语音评估、发音/TTS。
2. 可能共享的信息：你主动上传的图片、录制的语音、发音文本、必要的提示词与请求参数。
3. 共享目的：完成多模态理解、口语评测与语音合成。

三、Apple / Android 系统服务

1. 使用场景：应用分发、系统文件导入导出、照片选择、麦克风权限、系统级能力支持。
2. 可能共享的信息：由你在系统授权流程中提交的信息，以及平台处理所需的最少必要数据。
3. 共享目的：完成系统权限与系统功能调用。

四、说明

1. 我们仅在你实际触发对应功能时共享必要信息。
2. 不同第三方会根据各自隐私政策处理数据。
3. 如你不希望相关信息被发送至第三方，请不要使用对应远程功能。

技术支持： https://vendor-site.example/support/mstu
删除账号： https://vendor-site.example/delete-account/
"""
        } else {
            """
Third-Party Sharing List

Updated: March 15, 2026

To provide certain features, Medu may share the minimum necessary information with the following third parties:

1. DeepSeek

1) Use cases: text-based AI tasks such as teacher replies, study cards, cognitive maps, and AI node expansion.
2) Data that may be shared: text you submit, generation context, and necessary model request parameters.
3) Purpose: text understanding and generation.

2. Qwen / Alibaba Cloud DashScope

1) Use cases: image assessment, speech assessment, and text-to-speech.
2) Data that may be shared: images you upload, recorded audio, spoken-text content, prompts, and necessary request parameters.
3) Purpose: multimodal understanding, speaking evaluation, and speech synthesis.

3. Apple / Android system services

1) Use cases: app distribution, system file import/export, photo picker, microphone permission, and platform services.
2) Data that may be shared: information you provide through system authorization flows, plus the minimum data required by platform services.
3) Purpose: permissions and system capability support.

4. Notes

1) Information is shared only when you trigger the relevant feature.
2) Each third party handles data under its own privacy policy.
3) If you do not want data sent to a third party, do not use the related remote feature.

Support: https://vendor-site.example/support/mstu
Delete account: https://vendor-site.example/delete-account/
"""
        }

        // The usage guide groups balance-consuming features into text, image and voice tasks and
        // names which outside service handles each group. It also states that metering and
        // charging run on the server side. A change to which service handles which feature
        // therefore touches both this body and the ThirdPartySharing body, in both languages.
        TokenUsageGuide -> if (language == AppLanguage.SimplifiedChinese) {
            """
Token 使用说明

更新日期：2026年3月15日

一、Token 是什么

1. Token 是 Medu 内用于调用 AI 服务的应用内使用额度。
2. 当你发起 AI 对话、生成知识卡片、生成认知地图、AI 扩展节点、图片评估、语音评估或 AI 发音时，系统会根据本次请求的模型实际消耗扣减 Token。
3. Token 仅用于本应用内服务，不可提现、不可转让、不可兑换现金。

二、Token 会消耗在哪些功能

1. 文本类能力：老师对话、项目开场澄清、学习卡片、认知地图与节点 AI 生成。
2. 图像类能力：上传图片后的作答评估。
3. 语音类能力：语音口语评估、文字转语音发音。
4. 不同模型与不同输入长度会带来不同 Token 消耗。

三、当前使用了哪些 AI 服务

1. DeepSeek：用于文本生成任务，例如老师回复、认知地图与节点生成、学习卡片等。
2. 通义千问 Qwen：用于图片评估、语音评估与发音/TTS。
3. 客户端只会向后端领取短期 AI 会话 token；实际模型调用、日志、计量与扣费在服务端完成。

四、充值与余额

1. 设置页会显示账号状态与 Token 余额。
2. 访客模式默认会获得初始余额；登录同一账号后，可在多端共享余额。
3. 若后续开放正式充值入口，将以应用内说明和购买页面为准。

五、补充说明

1. 已消耗的 Token 通常不支持退回，除非法律法规或平台规则另有要求。
2. 若你认为存在异常扣费，请通过技术支持联系处理。
3. 技术支持： https://vendor-site.example/support/mstu
4. 删除账号： https://vendor-site.example/delete-account/
"""
        } else {
            """
Token Usage Guide

Updated: March 15, 2026

1. What Tokens are

1) Tokens are in-app usage credits for AI features in Medu.
2) When you start AI chat, generate study cards, cognitive maps, AI node expansion, image assessment, speech assessment, or TTS playback, the app deducts balance based on actual model usage.
3) Tokens are not cash, cannot be transferred, and cannot be redeemed outside the service.

2. Where Tokens are consumed

1) Text tasks: teacher chat, project setup clarification, study cards, cognitive-map generation, and AI node generation.
2) Image tasks: image-based answer assessment.
3) Voice tasks: speaking assessment and text-to-speech playback.
4) Usage varies by model and input size.

3. AI providers currently used

1) DeepSeek is used for text-generation tasks such as teacher replies, cognitive-map generation, and study cards.
2) Qwen is used for image assessment, speech assessment, and TTS.
3) The app only receives short-lived AI session tokens from the backend; provider calls, logs, metering, and charging are handled server-side.

4. Balance and recharge

1) Settings shows your current account state and Token balance.
2) Guest mode starts with an initial balance; logging into the same account can share balance across supported apps.
3) If formal recharge flows are added later, the in-app purchase page and notices will control.

5. Notes

1) Consumed Tokens are generally non-refundable unless required by law or platform rules.
2) If you believe there is abnormal charging, contact technical support.
3) Support: https://vendor-site.example/support/mstu
4) Delete account: https://vendor-site.example/delete-account/
"""
        }
    }
}
