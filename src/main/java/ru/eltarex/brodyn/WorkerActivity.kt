/*
 * Puts the app into worker mode, starts the foreground WorkerService and mirrors that service's
 * state into three text views. Each time onCreate runs, it wires up the buttons and sets the mode
 * to worker. It then starts the service, runs the update check and collects WorkerService.state
 * for the life of the activity. Both exit buttons stop the service and change the stored mode
 * before opening another screen and finishing.
 */
package ru.eltarex.brodyn

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Режим «рабочий телефон». Активность только показывает статус (он живёт
 * в WorkerService) и даёт перейти в удалённое управление или задать имя узла.
 */
class WorkerActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before the click listeners and the state collector that
     * read it.
     */
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_worker)
        InsetsUtil.applySystemBarPadding(this)

        val statusText = findViewById<TextView>(R.id.workerStatus)
        val assignedText = findViewById<TextView>(R.id.workerAssigned)
        val logText = findViewById<TextView>(R.id.workerLog)
        val nameInput = findViewById<TextInputEditText>(R.id.workerNameInput)

        nameInput.setText(prefs.deviceName)
        findViewById<MaterialButton>(R.id.btnSaveName).setOnClickListener {
            // Input is trimmed, so blank or whitespace-only text is silently ignored and the
            // previously stored name stays.
            val name = nameInput.text?.toString()?.trim().orEmpty()
            if (name.isNotEmpty()) {
                prefs.deviceName = name
                Toast.makeText(this, "Имя узла сохранено: $name", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<MaterialButton>(R.id.btnSwitchRemote).setOnClickListener {
            // Остановить сервис рабочего узла и перейти в удалённое управление.
            stopService(Intent(this, WorkerService::class.java))
            prefs.mode = Prefs.MODE_REMOTE
            // An empty session cookie sends the user to the forced login screen, otherwise back to
            // MainActivity with CLEAR_TOP.
            if (prefs.sessionCookie.isNotEmpty()) {
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                startActivity(Intent(this, LoginActivity::class.java).putExtra("force_login", true))
            }
            finish()
        }

        findViewById<MaterialButton>(R.id.btnStopWorker).setOnClickListener {
            stopService(Intent(this, WorkerService::class.java))
            // Stopping the worker drops to guest mode rather than remote, and always goes through
            // the forced login screen.
            prefs.mode = Prefs.MODE_GUEST
            startActivity(Intent(this, LoginActivity::class.java).putExtra("force_login", true))
            finish()
        }

        // Запускаем foreground-сервис рабочего узла.
        prefs.mode = Prefs.MODE_WORKER
        // The mode is set to worker before the service starts, on every onCreate, including when
        // the activity is recreated.
        ContextCompat.startForegroundService(this, Intent(this, WorkerService::class.java))
        UpdateChecker.checkAndPrompt(this, prefs)

        lifecycleScope.launch {
            // The collection is tied to lifecycleScope, so it ends when the activity is destroyed.
            // Each emission rewrites all three views.
            WorkerService.state.collectLatest { st ->
                statusText.text = buildString {
                    val net = if (st.online) "🟢 Онлайн" else "🔴 Ожидание связи"
                    val type = if (st.wifi) "Wi-Fi" else "Моб. сеть"
                    // A null battery gives an empty part, so the line ends with a trailing space;
                    // a battery of 57 gives "🔋 57%".
                    val bat = st.battery?.let { "🔋 ${it}%" } ?: ""
                    append("$net · $type $bat\n")
                    // Name and id are read from prefs at each emission, so a newly saved name
                    // appears only after the next state update.
                    append("Узел: ${prefs.deviceName} (${prefs.deviceId})\n")
                    append("Площадка: ${prefs.baseUrl}\n")
                    append("Последний сигнал: ${st.lastSync}")
                    if (st.lastError.isNotBlank()) append("\nОшибка: ${st.lastError}")
                }
                // Персонажи, назначенные на этот узел.
                assignedText.text = if (st.assignedSlugs.isEmpty()) {
                    "Назначенных персонажей пока нет.\n" +
                        "Откройте пульт на основном телефоне → блок «Устройства (Пульт / " +
                        "Домашний телефон)» и переведите нужных персонажей на этот узел."
                } else {
                    "Назначены на этот телефон (${st.assignedSlugs.size}):\n" +
                        st.assignedSlugs.joinToString("\n") { "• $it" }
                }
                // An empty log list shows a placeholder, otherwise one line per entry.
                logText.text = if (st.logLines.isEmpty()) "(событий пока нет)"
                               else st.logLines.joinToString("\n")
            }
        }
    }
}
