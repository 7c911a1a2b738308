/*
 * Renders a Compose screen that either signs a user in or creates an account, switching between
 * the two modes in place. All field text, the mode flag, the loading flag and the error message
 * live in remembered MutableState objects owned by AuthScreen. Pressing the main button sets
 * loading, clears the error and launches performAuth in the composition's coroutine scope, passing
 * the state holders themselves so it can read the current fields and write results back.
 * performAuth calls login or register and hands the resulting Session to onAuthenticated.
 */
package com.example.chatfam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    firebaseToken: String?,
    onAuthenticated: (Session) -> Unit
) {
    // Mode flag: true shows the login form, false the registration form. It starts in login mode
    // and is read by the title, the button label, the switch link and performAuth.
    val isLogin = remember { mutableStateOf(true) }
    // These values survive recomposition through remember but not configuration changes, because
    // rememberSaveable is not used.
    val phone = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    // While true, the main button is disabled and its label becomes a spinner; only performAuth's
    // finally block sets it back to false.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composable's lifetime, so a pending auth call is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The content applies Scaffold padding first, then keyboard insets, then scrolling, so fields
    // covered by the soft keyboard can still be scrolled into view.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AuthTitle(isLogin = isLogin.value) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF009EDB),
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(scrollState)
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Registration needs phone and name in addition to the login fields
            if (!isLogin.value) {
                // The phone text is passed to register exactly as typed.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Telefono (con pais)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                Spacer(modifier = Modifier.height(10.dp))
                OutlinedTextField(
                    value = nombre.value,
                    onValueChange = { nombre.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre") }
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            // The user and password fields are shared by both modes, so their text carries over
            // when the mode is toggled.
            OutlinedTextField(
                value = user.value,
                onValueChange = { user.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Usuario") }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The transformation only masks what is displayed; clave.value still holds the plain
            // text passed to login or register.
            OutlinedTextField(
                value = clave.value,
                onValueChange = { clave.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Clave segura") },
                visualTransformation = PasswordVisualTransformation()
            )
            // The message row and its spacer appear only while error is non-null; both the main
            // button and the mode switch reset it to null.
            if (error.value != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = error.value ?: "",
                    color = MaterialTheme.colorScheme.error
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            // State is changed before launch, so the button is already disabled when the suspend
            // call begins, and a second tap cannot start another performAuth.
            Button(
                onClick = {
                    loading.value = true
                    error.value = null
                    scope.launch {
                        performAuth(
                            onAuthenticated = onAuthenticated,
                            firebaseToken = firebaseToken,
                            isLogin = isLogin,
                            user = user,
                            clave = clave,
                            phone = phone,
                            nombre = nombre,
                            loading = loading,
                            error = error
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value
            ) {
                ButtonLabel(loading = loading.value, isLogin = isLogin.value)
            }
            // Toggling clears any error but keeps every field value; this button has no enabled
            // condition tied to loading.
            TextButton(
                onClick = {
                    isLogin.value = !isLogin.value
                    error.value = null
                },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                SwitchModeLabel(isLogin = isLogin.value)
            }
        }
    }
}

@Composable
private fun AuthTitle(isLogin: Boolean) {
    Text(if (isLogin) "Iniciar sesion" else "Crear cuenta")
}

@Composable
private fun ButtonLabel(loading: Boolean, isLogin: Boolean) {
    // A 20dp spinner replaces the text so the button keeps roughly the same size while loading.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Text(if (isLogin) "Entrar" else "Registrarme")
    }
}

@Composable
private fun SwitchModeLabel(isLogin: Boolean) {
    Text(if (isLogin) "No tienes cuenta? Registrate" else "Ya tienes cuenta? Inicia sesion")
}

/**
 * Signs in or registers with the fields' current values. On failure the exception's message goes
 * into error; either way loading goes back to false.
 */
suspend fun performAuth(
    onAuthenticated: (Session) -> Unit,
    firebaseToken: String?,
    isLogin: MutableState<Boolean>,
    user: MutableState<String>,
    clave: MutableState<String>,
    phone: MutableState<String>,
    nombre: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // isLogin is read once when the coroutine runs, so the branch follows the mode at that moment.
    try {
        val session = if (isLogin.value) {
            login(user.value, clave.value, firebaseToken)
        } else {
            register(phone.value, user.value, nombre.value, clave.value, firebaseToken)
        }
        // Runs only on success; an exception thrown by the callback itself is caught below and
        // shown like an auth failure.
        onAuthenticated(session)
    } catch (e: Exception) {
        // When the message is null, toString is used instead, which for a Throwable gives just its
        // class name, e.g. "java.io.IOException".
        error.value = e.message ?: e.toString()
    } finally {
        // This also runs when the coroutine is cancelled, so loading never stays true after the
        // call ends.
        loading.value = false
    }
}
