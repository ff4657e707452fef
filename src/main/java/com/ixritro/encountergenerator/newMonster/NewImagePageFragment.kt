/*
 * Page of the monster creator that shows the monster's image and lets the user pick a new one. On
 * view creation it loads any saved image URI with Glide and makes the image open a document
 * picker. The picker's result is stored as a URI string in monsterOnlyRead, read access is kept
 * across restarts and the image is reloaded. saveMonster later copies that URI onto a given
 * monster.
 */
package com.ixritro.encountergenerator.newMonster

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.ixritro.encountergenerator.CODE_IMAGE_PICKER
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.requireView

class NewImagePageFragment : Fragment() {
	/**
	 * Set by newInstance (or from the activity for a re-created page); it is read when the view is
	 * created and updated when an image is picked.
	 */
	lateinit var monsterOnlyRead: Monster
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate( R.layout.fragment_newmon_image, container, false )
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A page the system re-created after a restore takes the activity's monster.
		if (!::monsterOnlyRead.isInitialized) monsterOnlyRead = (requireActivity() as NewMonsterActivity).monster
		val imageView = requireView().findViewById<ImageView>( R.id.iv_newmon_image )
		// A blank URL loads nothing and leaves the layout's own image in place.
		if( !monsterOnlyRead.imageUrl.isBlank() ){
			Glide.with(this)
					.load( monsterOnlyRead.imageUrl )
					.apply( RequestOptions().centerCrop() )
					.transition( DrawableTransitionOptions.withCrossFade() )
					.into( requireView().findViewById<ImageView>(R.id.iv_newmon_image) )
		}
		// Tapping the image opens the picker.
		imageView.setOnClickListener{
			fragmentImagePicker()
		}
	}
	
	/**
	 * From KitKat on, the document picker is used so a lasting read permission can be taken; older
	 * versions fall back to any app that returns openable content.
	 */
	private fun fragmentImagePicker(){
			val intent = Intent()
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			intent.action = Intent.ACTION_OPEN_DOCUMENT
		}else{
			intent.action = Intent.ACTION_GET_CONTENT
			intent.addCategory(Intent.CATEGORY_OPENABLE)
		}
		intent.type = "image/*"
		// CODE_IMAGE_PICKER must match the check in onActivityResult.
		startActivityForResult(intent, CODE_IMAGE_PICKER)
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A cancelled pick or a result without data changes nothing.
		if( requestCode == CODE_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null ){
			data.data?.let{
				// Stored as a string so it can be saved with the monster and loaded later by
				// Glide.
				monsterOnlyRead.imageUrl = it.toString()
				// The picked document stays readable after a restart, when the saved URI is loaded.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) requireContext().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
				Glide.with(this)
						.load( it )
						.apply( RequestOptions().centerCrop() )
						.transition( DrawableTransitionOptions.withCrossFade() )
						.into( requireView().findViewById<ImageView>(R.id.iv_newmon_image) )
			}
		}
	}
	
	/**
	 * Copies the URI held by monsterOnlyRead onto the given monster; with no pick it copies
	 * whatever imageUrl monsterOnlyRead started with.
	 */
	fun saveMonster( monster: Monster ){
		monster.imageUrl = monsterOnlyRead.imageUrl
	}
	companion object {
		fun newInstance(monster: Monster) = NewImagePageFragment().apply { this.monsterOnlyRead = monster }
	}
}
