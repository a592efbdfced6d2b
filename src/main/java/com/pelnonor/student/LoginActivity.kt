/*
 * Collects a phone number and server address, sends a bind request and stores the returned user in
 * Prefs before opening MainActivity. The bind button is enabled only while the trimmed phone has
 * at least six characters. bind saves the server and disables the button while the request is
 * pending. handleBind then re-enables it and either shows an error or saves the user and finishes.
 */
package com.pelnonor.student

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.pelnonor.student.databinding.ActivityLoginBinding
import com.pelnonor.student.net.Api

/**
 * 登录页：输入手机号 + 服务器地址 → 绑定 → 跳主页
 */
class LoginActivity : BaseActivity() {

    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.etServer.setText(Prefs.server)
        b.etPhone.setText(Prefs.phone)

        b.etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Example: "12345 " trims to five characters, so the button stays disabled.
                b.btnBind.isEnabled = (s?.trim()?.length ?: 0) >= 6
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // 一开始按钮就要正确
        b.btnBind.isEnabled = b.etPhone.text.trim().length >= 6

        b.btnBind.setOnClickListener { bind() }
    }

    private fun bind() {
        val phone  = b.etPhone.text.toString().trim()
        // A blank field falls back to the default address, which is then saved to Prefs before the
        // request.
        val server = b.etServer.text.toString().trim().ifBlank { "https://pelnonor.example" }
        if (phone.length < 6) return
        Prefs.server = server
        b.btnBind.isEnabled = false
        b.btnBind.text = "正在登录…"
        b.tvError.visibility = View.GONE
        Api.bind(phone) { resp -> handleBind(resp, phone) }
    }

    private fun handleBind(resp: Api.Resp, phone: String) {
        // Restored first, so the button is usable again after both error and success.
        b.btnBind.isEnabled = true
        b.btnBind.text = "开始使用"
        if (!resp.ok) { showError(resp.errorText()); return }
        // A response without a "user" object counts as a failure even when ok is true.
        val user = resp.json().optJSONObject("user") ?: run {
            showError("服务端返回异常"); return
        }
        // optString and optInt give "" or 0 for missing keys instead of throwing, so partial user
        // data is stored as it is.
        Prefs.token   = user.optString("token")
        Prefs.phone   = phone
        Prefs.userId  = user.optInt("id")
        Prefs.userName= user.optString("name")
        Prefs.bandMac = user.optString("band_mac")
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun showError(msg: String) {
        b.tvError.text = msg
        b.tvError.visibility = View.VISIBLE
    }
}
