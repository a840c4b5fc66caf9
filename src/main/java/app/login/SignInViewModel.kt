/*
 * A view model whose result receives the QQ user posted after sign-in.
 */
package app.login

import app.viewmodel.BaseViewModel

class SignInViewModel : BaseViewModel()
