package com.ixvimex.popcorntrivia;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.ixvimex.popcorntrivia.Utilities.AvatarPart;
import com.ixvimex.popcorntrivia.Utilities.CPLibrary;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class shoppingFragment extends Fragment{
    // VARIABLES

    private class NetworkProductConsumeRequest extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String retVal = "fail";
            String token = params[1];
            String sku = params[0];
            try {
                int response = mService.consumePurchase(3, getActivity().getPackageName(), token);
                if (response == 0) {
                    retVal = sku;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result.equals("fail")) {
                Toast.makeText(getActivity(),"Sorry, Your Purchase Failed...",Toast.LENGTH_LONG).show();
            } else {
                giveUserPopcorn(result);
            }
        }
    }

    UserData userData = null;
    JSONObject sponsored;

    List<Movies> movies = new ArrayList<>();
    ArrayList<AvatarPart> avatarParts = new ArrayList<>();

    IInAppBillingService mService;

    Boolean isPortrait = true;

    // FRAGMENT LIFE CYCLE FUNCTIONS

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }

        stopTimer();
    }

    View view;

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        this.view = null;
    }

    // AVATAR FUNCTIONS

    int[] sessionBP;
    int[] orderedSession;

    // ADAPTERS

    public class PremiumContentAdapter extends ArrayAdapter<Movies> {
        Context context;
        List<Movies> data;

        public PremiumContentAdapter(Context pContext, boolean isPortrait, List<Movies> pData) {
            super(pContext, -1, pData);
            context = pContext;
            data = pData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.shopping_pc_item, parent, false);
            final Movies thisMovie = data.get(position);

            TextView _title = (TextView) rowView.findViewById(R.id.tv_shopping_pc_title);
            TextView _acts = (TextView) rowView.findViewById(R.id.tv_shopping_pc_acts);
            TextView _questions = (TextView) rowView.findViewById(R.id.tv_shopping_pc_questions);
            TextView _price = (TextView) rowView.findViewById(R.id.tv_shopping_pc_price);
            ImageView _boxart = (ImageView) rowView.findViewById(R.id.iv_shopping_pc_boxart);
            TextView _purchaseBtn = (TextView) rowView.findViewById(R.id.tv_Shopping_PC_purchaaseTxt);

            int acts = 3;

            if(thisMovie.series) {
                if(thisMovie.episodes != null) {
                    acts = thisMovie.episodes.size();
                }
            }

            _title.setText(thisMovie.title);
            _acts.setText(new StringBuilder().append(Integer.toString(acts)).append(thisMovie.series ? " Episodes" : " Acts").toString());
            _questions.setText(Integer.toString(acts * 10) + " Questions");
            _price.setText(NumberFormat.getNumberInstance(Locale.US).format(thisMovie.price));

            Picasso.with(context).load(new File(thisMovie.getcacheBoxart(context))).into(_boxart);

            if((userData.myMovies != null) && userData.myMovies.contains(Integer.parseInt(thisMovie.id))) {
                _purchaseBtn.setBackgroundResource(R.drawable.bg_blck_border_blue_rounded);
                _purchaseBtn.setText("     Play     ");

                _purchaseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CPLibrary.contxt.getClass().getSimpleName().equals("MainActivity")) {
                            ((MainActivity) CPLibrary.contxt).movieSelectedFromStats(thisMovie);
                        }

                        if (CPLibrary.contxt.getClass().getSimpleName().equals("MultiPlayer")) {
                            ((MultiPlayer) CPLibrary.contxt).movieSelectedFromStats(thisMovie,"shopping");
                        }
                    }
                });
            } else {
                _purchaseBtn.setBackgroundResource(R.drawable.bg_border_blue_rounded);
                _purchaseBtn.setText(" Purchase! ");

                _purchaseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyPC(thisMovie);
                    }
                });
            }

            return rowView;
        }
    }

    public class SponsorWinnersAdapter extends BaseAdapter {
        Context context;
        JSONArray pMovies;
        LayoutInflater inflater;

        public SponsorWinnersAdapter(Context pContext, JSONArray movies) {
            context = pContext;
            pMovies = movies;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pMovies.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = inflater.inflate(R.layout.item_sponsor_winners, null);

            final ImageView img_sponsor_avatar = (ImageView) rowView.findViewById(R.id.img_sponsor_avatar);
            ImageView img_sponsor_boxart = (ImageView) rowView.findViewById(R.id.img_sponsor_boxart);
            TextView lbl_sponsor_name = (TextView) rowView.findViewById(R.id.lbl_sponsor_name);
            TextView lbl_sponsor_titleinfo = (TextView) rowView.findViewById(R.id.lbl_sponsor_titleinfo);

            JSONObject thisItem;

            try {
                thisItem = pMovies.getJSONObject(position);
                String titleinfo = thisItem.getString("title");
                titleinfo += "\n";

                if(thisItem.getString("status").equals("1")) {
                    titleinfo += "Status: Coming Soon!";
                }

                if(thisItem.getString("status").equals("2")) {
                    titleinfo += "Status: Available in the app!";
                }

                titleinfo += "\n";

                if (sponsored.getJSONObject("settings").getString("winner_votes").equals("0")) {
                    titleinfo += "Received " + thisItem.getString("supporters") + " votes.";
                    titleinfo += "\n";
                }

                if(thisItem.getString("ourpick").equals("1")) {
                    titleinfo += "Editors Pick.";
                } else {
                    titleinfo += "Winner by Votes.";
                }

                lbl_sponsor_name.setText(thisItem.getString("name"));
                lbl_sponsor_titleinfo.setText(titleinfo);

                Picasso.with(CPLibrary.contxt).load(thisItem.getString("boxart")).into(img_sponsor_boxart);

                final JSONObject _avatar = thisItem.getJSONObject("avatar");
                final JSONObject _stats = thisItem.getJSONObject("stats");

                final int[] avatar = {
                    _avatar.getInt("Backdrop"),
                    _avatar.getInt("Body"),
                    _avatar.getInt("Eyes"),
                    _avatar.getInt("Mouth"),
                    _avatar.getInt("Hat"),
                    _avatar.getInt("Left Arm"),
                    _avatar.getInt("Right Arm"),
                    _avatar.getInt("Weapon")
                };

                CPLibrary.createAvatar(avatar, avatarParts, img_sponsor_avatar, 3);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStats(_avatar, avatar, _stats);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return rowView;
        }
    }

    // Recyclers ========================================================
    public class Adapter_BodyParts extends RecyclerView.Adapter<Adapter_BodyParts.Holder> {
        List<AvatarPart> avatarParts;
        private LayoutInflater inflater=null;
        Context context;

        int onDensity;

        public Adapter_BodyParts(Context pContext, boolean isPortrait, List<AvatarPart> pAvatarParts) {
            onDensity = (isPortrait) ? 960 : 480;
            avatarParts = pAvatarParts;
            context = pContext;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_bodyparts, parent, false);
            Holder holder = new Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            AvatarPart thisPart = avatarParts.get(position);

            File file = new File(context.getFilesDir() + "/bodyparts/thumb_" + thisPart.fileName);
            Picasso.with(context).load(file).into(holder.bodypart);

            holder.bodyPartName.setText(thisPart.name.trim());

            if(userData.ownedBodyParts.contains(thisPart.id)) {
                holder.bodyPartPrice.setText("Owned");
                holder.bodyPartPrice.setTextColor(getResources().getColor(R.color.CPblue));
                holder.popcorn.setVisibility(View.GONE);
            } else {
                holder.bodyPartPrice.setText(NumberFormat.getInstance().format(thisPart.price));
                holder.bodyPartPrice.setTextColor(getResources().getColor(R.color.white));
                holder.popcorn.setVisibility(View.VISIBLE);
            }

            if(Arrays.binarySearch(orderedSession, thisPart.id) > -1) {
                holder.bodypart.setBackgroundResource(R.drawable.bg_border_cpbluebg);
            } else {
                holder.bodypart.setBackgroundResource(R.drawable.bg_border_blackbg);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return avatarParts.size();
        }

        class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView bodypart;
            TextView bodyPartName, bodyPartPrice;
            ImageView popcorn;

            public Holder(View view) {
                super(view);
                bodypart = (ImageView) view.findViewById(R.id.iv_BPItem_image);
                bodyPartName = (TextView) view.findViewById(R.id.iv_BPItem_name);
                bodyPartPrice = (TextView) view.findViewById(R.id.iv_BPItem_price);
                popcorn = (ImageView) view.findViewById(R.id.iv_Shopping_BuildAvatarItem_popcorn);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                AvatarPart selectedPart = avatarParts.get(getAdapterPosition());

                if(selectedPart != null) {
                    if(Arrays.binarySearch(orderedSession, selectedPart.id) >= 0) {
                        int pos = CPLibrary.contains(userData.currentAvatar, selectedPart.id);

                        if(pos >= 0) {
                            // Deselecting a part of the current avatar puts the default part back in its slot
                            if(pos == 0) sessionBP[0] = 0xA9;
                            if(pos == 1) sessionBP[1] = 0x01;
                            if(pos == 2) sessionBP[2] = 0x00;
                            if(pos == 3) sessionBP[3] = 0x00;
                            if(pos == 4) sessionBP[4] = 0x00;
                            if(pos == 5) sessionBP[5] = 0x6A;
                            if(pos == 6) sessionBP[6] = 0x6B;
                            if(pos == 7) sessionBP[7] = 0x00;
                        } else {
                            pos = CPLibrary.contains(sessionBP, selectedPart.id);
                            sessionBP[pos] = userData.currentAvatar[pos];
                        }
                    } else {
                        if(selectedPart.category.equals("Backdrop")) sessionBP[0] = selectedPart.id;
                        if(selectedPart.category.equals("Body")) sessionBP[1] = selectedPart.id;
                        if(selectedPart.category.equals("Eyes")) sessionBP[2] = selectedPart.id;
                        if(selectedPart.category.equals("Mouth")) sessionBP[3] = selectedPart.id;
                        if(selectedPart.category.equals("Hat")) sessionBP[4] = selectedPart.id;
                        if(selectedPart.category.equals("Left Arm")) sessionBP[5] = selectedPart.id;
                        if(selectedPart.category.equals("Right Arm")) sessionBP[6] = selectedPart.id;
                        if(selectedPart.category.equals("Weapon")) sessionBP[7] = selectedPart.id;

                        animatedMessage(selectedPart);
                    }
                }

                orderedSession = sessionBP.clone();
                Arrays.sort(orderedSession);

                notifyDataSetChanged();
                displayAvatar(sessionBP, (FrameLayout) view.findViewById(R.id.fl_BA_AvatarBodyParts));
                calculatePops();
            }
        }
    }

    public class MyGestureDetectorPopcorn extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipePopcornsNext();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    swipePopcornsPrev();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        private String component;

        public MyGestureDetector(String pComponent) {
            this.component = pComponent;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if ("CAT".equals(component)) leftSwipeCat();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if ("CAT".equals(component)) rightSwipeCat();
                }
            } catch (Exception e) {}
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TextView pPW = null;

            if ("CAT".equals(component)) pPW = (TextView) view.findViewById(R.id.tv_BA_CatSelTxt);

            int[] pLoc = new int[2];
            pPW.getLocationOnScreen(pLoc);

            if (e.getRawX() > (pLoc[0] + (pPW.getWidth() / 2))) {
                if ("CAT".equals(component)) leftSwipeCat();
            } else {
                if ("CAT".equals(component)) rightSwipeCat();
            }

            return false;
        }
    }

    public class RoundedTransformation implements Transformation {

        private final int radius;
        private final int margin;

        // radius is the corner radius, margin is the inset on every side
        public RoundedTransformation(final int radius, final int margin) {
            this.radius = radius;
            this.margin = margin;
        }

        @Override
        public Bitmap transform(final Bitmap source) {
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            return "rounded";
        }
    }

    enum sortOption {
        Az,
        VoteCount,
        Latest;

        public static sortOption toMyEnum (String myEnumString) {
            sortOption option;
            try {
                option = valueOf(myEnumString);
            }catch (Exception ex) {
                option = sortOption.Az;
            }
            return option;
        }
    }
}
