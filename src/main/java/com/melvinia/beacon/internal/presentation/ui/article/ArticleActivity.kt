package com.melvinia.beacon.internal.presentation.ui.article
import android.content.Context
import android.content.Intent
class ArticleActivity : androidx.appcompat.app.AppCompatActivity() {
    companion object { fun newIntent(context: Context, articleId: String): Intent = Intent(context, ArticleActivity::class.java).putExtra("id", articleId) }
}
