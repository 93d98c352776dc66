package com.ralvetix.app.ui.screens

import org.json.JSONObject

/**
 * Page script that fills the node's login form (its password field) with the saved [password] and
 * submits it. The password goes in as a JSON string literal, so quotes, backslashes, line breaks and
 * `</script>` cannot break out of it. It runs once per tab session, so a refused password does not
 * submit again and again, and leaves a field that already holds text alone.
 */
fun buildAutoLoginScript(password: String): String = """
(function () {
  var field = document.querySelector('input[type="password"]');
  if (!field || !field.form || field.value || sessionStorage.getItem('archipelagoAutoLogin')) return;
  sessionStorage.setItem('archipelagoAutoLogin', '1');
  Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(field, ${JSONObject.quote(password)});
  field.dispatchEvent(new Event('input', {bubbles: true}));
  field.dispatchEvent(new Event('change', {bubbles: true}));
  if (field.form.requestSubmit) field.form.requestSubmit(); else field.form.submit();
})();
""".trimIndent()
